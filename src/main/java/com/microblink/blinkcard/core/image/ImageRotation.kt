/*
 * Converts between clockwise-style degree values and the four ImageRotation constants, both ways;
 * toDegrees is the inverse of fromDegreesInt for 0, 90, 180 and 270.
 */
package com.microblink.blinkcard.core.image

import com.microblink.blinkcard.core.utils.MbLog

enum class ImageRotation {
    Rotation0, Rotation90, Rotation180, Rotation270;

    companion object {
        fun fromDegreesInt(rotationDegrees: Int): ImageRotation {
            return when (rotationDegrees) {
                0 -> Rotation0
                90 -> Rotation90
                180 -> Rotation180
                270 -> Rotation270
                else -> {
                    // Any other value, such as -90 or 360, is logged as an error and mapped to
                    // Rotation90 instead of throwing.
                    MbLog.e("ImageRotation", "Rotation degrees $rotationDegrees is not supported, fallback to 90.")
                    return Rotation90 // Fallback to this in case of unsupported value
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a constant forces this mapping to be updated.
 */
fun ImageRotation.toDegrees(): Int {
    return when (this) {
        ImageRotation.Rotation0 -> 0
        ImageRotation.Rotation90 -> 90
        ImageRotation.Rotation180 -> 180
        ImageRotation.Rotation270 -> 270
    }
}
