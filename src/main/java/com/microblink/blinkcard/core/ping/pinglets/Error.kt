/*
 * Reports an error as a serializable pinglet with a required type and message. The stack trace is
 * encoded only when it is non-null.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pinglet for errors.
 */
@Serializable
internal data class Error(
    @SerialName("errorType")
    val errorType: ErrorType,
    @SerialName("errorMessage")
    val errorMessage: String,
    @SerialName("stackTrace")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val stackTrace: String? = null,
) : Pinglet {
    /**
     * Getter-only properties have no backing field, so these schema identifiers are not
     * serialized.
     */
    override val schemaName: String
        get() = "ping.error"
    override val schemaVersion: String
        get() = "1.0.0"

    @Serializable
    enum class ErrorType {
        @SerialName("NonFatal")
        NONFATAL,

        @SerialName("Crash")
        CRASH,
    }
}
