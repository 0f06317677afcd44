package com.microblink.blinkcard.core.session

import com.microblink.blinkcard.core.settings.ScanningSettings

/**
 * Settings of one scanning session.
 *
 * @property inputImageSource Where the session's frames come from.
 * @property scanningSettings How the card is scanned and what is extracted from it.
 */
data class BlinkCardSessionSettings(
    val inputImageSource: InputImageSource = InputImageSource.Video,
    val scanningSettings: ScanningSettings = ScanningSettings(),
)

/**
 * Source of the images given to a session. The ordinal is sent to the native engine.
 */
enum class InputImageSource {
    /** Single still photos, each of which may complete a side. */
    Photo,

    /** A stream of camera frames. */
    Video,
}
