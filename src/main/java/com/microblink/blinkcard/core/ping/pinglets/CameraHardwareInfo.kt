/*
 * Serializes a description of the device's cameras as a pinglet payload, labelled with a fixed
 * schema name and version. Each camera entry gives its id and facing, and may also give a focus
 * mode and a list of supported resolutions. Enum constants are written under their capitalised
 * serial names.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.EncodeDefault.Mode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CameraHardwareInfo(@SerialName("availableCameras") public val availableCameras: List<AvailableCamerasItem>) :
    Pinglet {
  public override val schemaName: String
    get() = "ping.hardware.camera.info"
  public override val schemaVersion: String
    get() = "1.0.3"

  @Serializable
  public data class AvailableCamerasItem(
    @SerialName("deviceId") public val deviceId: String,
    @SerialName("cameraFacing") public val cameraFacing: CameraFacing,
    @SerialName("focus") @EncodeDefault(Mode.NEVER) public val focus: Focus? = null,
    @SerialName("availableResolutions") @EncodeDefault(Mode.NEVER)
    public val availableResolutions: List<AvailableResolutionsItem>? = null,
  )

  @Serializable
  public enum class CameraFacing {
    @SerialName("Front") FRONT,
    @SerialName("Back") BACK,
    @SerialName("Unknown") UNKNOWN,
    ;
  }

  @Serializable
  public enum class Focus {
    @SerialName("Auto") AUTO,
    @SerialName("Fixed") FIXED,
    ;
  }

  @Serializable
  public data class AvailableResolutionsItem(
    @SerialName("width") public val width: Long,
    @SerialName("height") public val height: Long,
  )
}
