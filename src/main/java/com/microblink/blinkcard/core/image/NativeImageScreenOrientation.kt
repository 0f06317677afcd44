package com.microblink.blinkcard.core.image

/**
 * Native code receives the ordinal, so entries must keep this order. toNativeImageOrientation
 * never produces OrientationUnknown.
 */
internal enum class NativeImageScreenOrientation {
    OrientationPortrait,
    OrientationLandscapeRight,
    OrientationPortraitUpside,
    OrientationLandscapeLeft,
    OrientationUnknown
}
