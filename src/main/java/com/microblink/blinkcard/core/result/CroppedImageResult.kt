package com.microblink.blinkcard.core.result

import android.graphics.Bitmap

/**
 * A result of the image cropping from scanned card.
 *
 * CroppedImageResult represents the cropped image of the card.
 */
class CroppedImageResult private constructor(
    override val bitmap: Bitmap
) : ImageBaseResult {
    companion object {
        private external fun nativeGetImage(nativePointer: Long): Long

        /**
         * The native image pointer is read as BGRA pixel data and converted into the Bitmap this
         * result exposes.
         */
        internal fun createFromNativePointer(
            nativePointer: Long
        ): CroppedImageResult =
            CroppedImageResult(
                BitmapHelper.createFromBgraImagePointer(
                    nativeGetImage(nativePointer)
                )!!
            )
    }
}
