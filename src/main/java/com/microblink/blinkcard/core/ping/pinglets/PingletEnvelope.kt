/*
 * Wraps a JSON string; unless given, the timestamp is epoch milliseconds at construction and the
 * id is a random UUID.
 */
package com.microblink.blinkcard.core.ping.pinglets

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PingletEnvelope(
    val envelopeJson: String,
    val timestamp: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString()
)
