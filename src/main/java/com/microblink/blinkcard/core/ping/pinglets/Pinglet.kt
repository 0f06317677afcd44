/*
 * A sealed, serializable base for ping payloads, each of which names its schema and version.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.Serializable

@Serializable
sealed interface Pinglet {
    val schemaName: String
    val schemaVersion: String
}
