package com.microblink.blinkcard.core.result

/**
 * Represents result of a security check that was performed during scanning.
 */
enum class CheckResult {
    /**
     * Security check has not been evaluated at all.
     */
    NotPerformed,

    /**
     * Security check passed successfully.
     */
    Pass,

    /**
     * Security check failed.
     */
    Fail
}
