package com.microblink.blinkcard.core.ping

/**
 * Defines status of results from adding the string to ping queue.
 */
enum class AddPingletStatus {
    /**
     * Given string was successfully scheduled for sending.
     */
    Success,

    /**
     * Given ping is not a valid JSON.
     */
    StringNotJson,

    /**
     * Given ping is too large.
     */
    StringTooLarge,

    /**
     * Provided license does not support ping events.
     */
    PingDisabledByLicense,
}
