package com.microblink.blinkcard.core.ping

/**
 * Enum representing the possible statuses of a ping send operation.
 * @property Success The envelope was successfully sent.
 * @property Failure The envelope failed to send.
 */
internal enum class PingStatus {
    Success,
    Failure,
    /**
     * PingRepository treats any status other than Success as a failure.
     */
    NetworkError,
}
