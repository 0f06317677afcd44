/*
 * Records a camera-permission event as a serializable pinglet. The event type is always encoded,
 * while the grant flag is left out of the output whenever it is null.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pinglet for camera permission.
 */
@Serializable
internal data class CameraPermission(
    @SerialName("eventType")
    val eventType: EventType,
    @SerialName("cameraPermissionGranted")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cameraPermissionGranted: Boolean? = null,
) : Pinglet {
    override val schemaName: String
        get() = "ping.sdk.camera.permission"
    override val schemaVersion: String
        get() = "1.0.0"

    @Serializable
    enum class EventType {
        /**
         * The serial names set the camel-case strings written to the output. The uppercase Kotlin
         * constant names never appear in the encoded form.
         */
        @SerialName("CameraPermissionCheck")
        CAMERAPERMISSIONCHECK,

        @SerialName("CameraPermissionRequest")
        CAMERAPERMISSIONREQUEST,

        @SerialName("CameraPermissionUserResponse")
        CAMERAPERMISSIONUSERRESPONSE
    }
}
