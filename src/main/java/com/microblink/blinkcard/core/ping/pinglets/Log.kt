/*
 * A log pinglet that carries a level and a message, and reports its schema as ping.log version
 * 1.0.0.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Log(
    val logLevel: LogLevel,
    val logMessage: String,
): Pinglet {
    @Serializable
    enum class LogLevel {
        /**
         * These serialize as "Info" and "Warning" rather than as the constant names.
         */
        @SerialName("Info")
        INFO,

        @SerialName("Warning")
        WARNING
    }

    override val schemaName: String
        get() = "ping.log"

    override val schemaVersion: String
        get() = "1.0.0"
}
