package com.microblink.blinkcard.core.ping

/**
 * Number of envelopes kept in [PingStorage] and their total size in bytes.
 */
data class StorageStats(
    val count: Int = 0,
    val totalSizeBytes: Long = 0L,
)
