/*
 * Translates an ImageRotation into the screen orientation that native code expects, sent as this
 * enum's ordinal.
 */
package com.microblink.blinkcard.core.image

/**
 * Native code receives the ordinal, so reordering these constants changes the codes it sees.
 */
internal enum class NativeImageScreenOrientation {
    OrientationPortrait,
    OrientationLandscapeRight,
    OrientationPortraitUpside,
    OrientationLandscapeLeft,
    OrientationUnknown
}

/**
 * For example, Rotation90 becomes OrientationPortrait (ordinal 0) and Rotation0 becomes
 * OrientationLandscapeRight (ordinal 1).
 */
internal fun ImageRotation.toNativeImageOrientation(): NativeImageScreenOrientation {
    return when (this) {
        ImageRotation.Rotation0 -> NativeImageScreenOrientation.OrientationLandscapeRight
        ImageRotation.Rotation90 -> NativeImageScreenOrientation.OrientationPortrait
        ImageRotation.Rotation180 -> NativeImageScreenOrientation.OrientationLandscapeLeft
        ImageRotation.Rotation270 -> NativeImageScreenOrientation.OrientationPortraitUpside
    }
}
