/*
 * Models the start-of-initialization ping as a kotlinx.serialization data class: constructor
 * properties become the encoded fields, while the Pinglet members supply a fixed schema name and
 * version. Each enum maps its constants to wire strings through SerialName.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SdkInitStart(
    val product: Product,
    val platform: Platform,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val platformDetails: PlatformDetails? = null,
    val packageName: String,
    val userId: String,
) : Pinglet {
    /**
     * These getter-only properties have no backing field, so the plugin does not encode them; they
     * return the same constants on every access.
     */
    override val schemaName: String
        get() = "ping.sdk.init.start"
    override val schemaVersion: String
        get() = "1.1.0"

    /**
     * Constants encode as their SerialName text, so BLINKCARD becomes "BlinkCard". Decoding a
     * string not listed here throws.
     */
    @Serializable
    enum class Product {
        @SerialName("BlinkCard")
        BLINKCARD,

        @SerialName("BlinkID")
        BLINKID,

        @SerialName("BlinkInput")
        BLINKINPUT,

        @SerialName("Capture")
        CAPTURE,

        @SerialName("DocumentVerification")
        DOCUMENTVERIFICATION,

        @SerialName("Pdf417Mobi")
        PDF417MOBI,

        @SerialName("PhotoPay")
        PHOTOPAY
    }

    @Serializable
    enum class Platform {
        @SerialName("iOS")
        IOS,

        @SerialName("Android")
        ANDROID,

        @SerialName("Emscripten")
        EMSCRIPTEN,

        @SerialName("MacOS")
        MACOS,

        @SerialName("Linux")
        LINUX,

        @SerialName("Windows")
        WINDOWS
    }

    @Serializable
    enum class PlatformDetails {
        @SerialName("basic")
        BASIC,

        @SerialName("advanced")
        ADVANCED,

        @SerialName("advanced-threads")
        ADVANCED_THREADS,

        @SerialName("full-basic")
        FULL_BASIC,

        @SerialName("full-advanced")
        FULL_ADVANCED,

        @SerialName("full-advanced-threads")
        FULL_ADVANCED_THREADS,

        @SerialName("lightweight-basic")
        LIGHTWEIGHT_BASIC,

        @SerialName("lightweight-advanced")
        LIGHTWEIGHT_ADVANCED,

        @SerialName("lightweight-advanced-threads")
        LIGHTWEIGHT_ADVANCED_THREADS,
    }

    companion object {
        const val SESSION_NUMBER = 0
    }
}
