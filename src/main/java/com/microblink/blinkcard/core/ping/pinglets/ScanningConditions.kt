/*
 * Serializable pinglet reporting a change in scanning conditions, carrying an updateType that
 * names the kind of change alongside optional orientation and flashlight values.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null fields are dropped from the encoded output, because EncodeDefault NEVER skips values equal
 * to their null default; updateType has no default and is always written.
 */
@Serializable
internal data class ScanningConditions(
    @SerialName("updateType")
    val updateType: UpdateType,
    @SerialName("deviceOrientation")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val deviceOrientation: DeviceOrientation? = null,
    @SerialName("flashlightOn")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val flashlightOn: Boolean? = null,
) : Pinglet {

    /**
     * Constants encode under their SerialName strings, so FLASHLIGHTSTATE is written as
     * FlashlightState.
     */
    @Serializable
    enum class UpdateType {
        @SerialName("DeviceOrientation")
        DEVICEORIENTATION,

        @SerialName("FlashlightState")
        FLASHLIGHTSTATE
    }

    @Serializable
    enum class DeviceOrientation {
        @SerialName("Portrait")
        PORTRAIT,

        @SerialName("LandscapeRight")
        LANDSCAPERIGHT,

        @SerialName("LandscapeLeft")
        LANDSCAPELEFT,

        @SerialName("PortraitUpside")
        PORTRAITUPSIDE
    }
    /**
     * Getters without backing fields are not serialized, so the schema name and version stay out
     * of the payload fields.
     */
    override val schemaName: String get() =  "ping.sdk.scan.conditions"
    override val schemaVersion: String get() = "1.0.0"
}
