package com.microblink.blinkcard.core.image

/**
 * This is the inverse of fromDegreesInt for the four supported values, so a round trip keeps them
 * unchanged.
 */
fun ImageRotation.toDegrees(): Int {
    return when (this) {
        ImageRotation.Rotation0 -> 0
        ImageRotation.Rotation90 -> 90
        ImageRotation.Rotation180 -> 180
        ImageRotation.Rotation270 -> 270
    }
}
