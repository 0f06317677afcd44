package com.microblink.blinkcard.core.ping.config

/**
 * Default value for the maximum storage size in bytes for the ping storage.
 *
 * @see com.microblink.blinkcard.core.ping.config.PingParameters
 */
public const val MAX_STORAGE_SIZE_BYTES_DEFAULT: Long = 50 * 1024 * 1024

/**
 * Default value for the percentage of oldest envelopes to delete when storage is full.
 *
 * @see com.microblink.blinkcard.core.ping.config.PingParameters
 */
public const val ENVELOPES_PERCENTAGE_TO_DELETE_DEFAULT: Int = 10

/**
 * Default number of stored Pinglet SDK envelopes that the SDK allows to be sent in the first
 * resend batch.
 */
public const val INITIAL_BATCH_SIZE_DEFAULT: Int = 20
