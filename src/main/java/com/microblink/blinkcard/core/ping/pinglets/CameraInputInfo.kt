/*
 * Serializable record of camera input settings (device id, lens facing, frame and
 * region-of-interest sizes, viewport aspect ratio) that implements Pinglet and reports a fixed
 * schema name and version.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CameraInputInfo(
    @SerialName(value = "deviceId") val deviceId: String,
    val cameraFacing: CameraFacing,
    val cameraFrameWidth: Long,
    val cameraFrameHeight: Long,
    val roiWidth: Long,
    val roiHeight: Long,
    val viewPortAspectRatio: Double,
) : Pinglet {

    override val schemaName: String
        get() = "ping.sdk.camera.input.info"
    override val schemaVersion: String
        get() = "1.0.2"

    @Serializable
    enum class CameraFacing {
        @SerialName("Front")
        FRONT,

        @SerialName("Back")
        BACK,

        @SerialName("Unknown")
        UNKNOWN
    }
}
