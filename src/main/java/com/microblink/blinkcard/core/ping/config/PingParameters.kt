package com.microblink.blinkcard.core.ping.config

/** Configuration parameters for ping storage and resending. */
public object PingParameters {
    /** Maximum storage size in bytes for the ping storage. */
    public const val MAX_STORAGE_SIZE_BYTES: Long = 50 * 1024 * 1024

    /** Percentage of oldest envelopes to delete when storage is full. */
    public const val ENVELOPES_PERCENTAGE_TO_DELETE: Int = 10

    /** Number of stored Pinglet SDK envelopes that the SDK allows to be sent in the first resend batch. */
    public const val INITIAL_BATCH_SIZE: Int = 20
}
