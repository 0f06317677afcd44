/*
 * Defines one serializable ping record for a user-interface event, and overrides the Pinglet
 * members schemaName and schemaVersion with fixed strings. eventType is the only required value.
 * The three detail fields default to null, and because of EncodeDefault NEVER they are left out of
 * the encoded output while they hold that default. Each enum gives its constants camel-case wire
 * names through SerialName, so output uses those names instead of the upper-case Kotlin ones.
 */
package com.microblink.blinkcard.core.ping.pinglets

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nothing here ties eventType to a particular detail field: for example, ALERTDISPLAYED with
 * alertType NETWORKERROR encodes as eventType AlertDisplayed plus alertType NetworkError, and no
 * other detail keys appear.
 */
@Serializable
internal data class UxEvent(
    @SerialName("eventType")
    val eventType: EventType,

    @SerialName("errorMessageType")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val errorMessageType: ErrorMessageType? = null,

    @SerialName("alertType")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val alertType: AlertType? = null,

    @SerialName("helpCloseType")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val helpCloseType: HelpCloseType? = null
): Pinglet {
    /**
     * These are getter-only properties with no backing field, so kotlinx.serialization does not
     * write them into the encoded event.
     */
    override val schemaName: String
        get() = "ping.sdk.ux.event"
    override val schemaVersion: String
        get() = "1.0.0"

    @Serializable
    internal enum class EventType {
        @SerialName("CameraStarted")
        CAMERASTARTED,

        @SerialName("CameraClosed")
        CAMERACLOSED,

        @SerialName("OnboardingInfoDisplayed")
        ONBOARDINGINFODISPLAYED,

        @SerialName("CloseButtonClicked")
        CLOSEBUTTONCLICKED,

        @SerialName("HelpTooltipDisplayed")
        HELPTOOLTIPDISPLAYED,

        @SerialName("HelpOpened")
        HELPOPENED,

        @SerialName("HelpClosed")
        HELPCLOSED,

        @SerialName("AlertDisplayed")
        ALERTDISPLAYED,

        @SerialName("ErrorMessage")
        ERRORMESSAGE,

        @SerialName("StepTimeout")
        STEPTIMEOUT,

        @SerialName("AppMovedToBackground")
        APPMOVEDTOBACKGROUND,
    }

    @Serializable
    internal enum class ErrorMessageType {
        @SerialName("MoveCloser")
        MOVECLOSER,

        @SerialName("MoveFarther")
        MOVEFARTHER,

        @SerialName("KeepVisible")
        KEEPVISIBLE,

        @SerialName("FlipSide")
        FLIPSIDE,

        @SerialName("AlignDocument")
        ALIGNDOCUMENT,

        @SerialName("MoveFromEdge")
        MOVEFROMEDGE,

        @SerialName("IncreaseLighting")
        INCREASELIGHTING,

        @SerialName("DecreaseLighting")
        DECREASELIGHTING,

        @SerialName("EliminateBlur")
        ELIMINATEBLUR,

        @SerialName("EliminateGlare")
        ELIMINATEGLARE,
    }

    @Serializable
    internal enum class AlertType {
        @SerialName("InvalidLicenseKey")
        INVALIDLICENSEKEY,

        @SerialName("NetworkError")
        NETWORKERROR,

        @SerialName("DocumentClassNotAllowed")
        DOCUMENTCLASSNOTALLOWED,

        /**
         * This shares the wire name StepTimeout with EventType.STEPTIMEOUT. The two are separate
         * enums, so the field key (eventType or alertType) tells them apart.
         */
        @SerialName("StepTimeout")
        STEPTIMEOUT,
    }

    @Serializable
    enum class HelpCloseType {
        @SerialName("ContentSkipped")
        CONTENTSKIPPED,

        @SerialName("ContentFullyViewed")
        CONTENTFULLYVIEWED
    }
}
