/*
 * Describes a serializable pinglet that reports which wrapper product the SDK runs inside, plus an
 * optional correlation id, under a fixed schema name and version.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WrapperProductInfo(
    @SerialName("wrapperProduct")
    val wrapperProduct: WrapperProduct,
    @SerialName("correlationId")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val correlationId: String? = null,
) : Pinglet {
    @Serializable
    enum class WrapperProduct {
        /**
         * Each constant is encoded under its SerialName, not its Kotlin name, so renaming a
         * constant leaves the serialized value unchanged.
         */
        @SerialName("CrossplatformFlutter")
        CROSSPLATFORMFLUTTER,
        @SerialName("CrossplatformReactNative")
        CROSSPLATFORMREACTNATIVE,
        @SerialName("IdentityVerification")
        IDENTITYVERIFICATION;
    }

    override val schemaName: String
        get() = "ping.sdk.wrapper.product"
    override val schemaVersion: String
        get() = "1.0.0"
}
