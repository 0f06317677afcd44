/*
 * Each trimming step maps a frame list to a new list, so steps can be chained.
 */
package com.microblink.blinkcard.core.ping.util.exceptions

internal interface StackTraceTrimmingStrategy {
    fun trimStackTrace(
        stackTrace: List<IntermediateStackTraceElement>,
    ): List<IntermediateStackTraceElement>
}
