package com.microblink.blinkcard.core.result

import android.graphics.Bitmap

/**
 * A result of the image cropping from a scanned card.
 *
 * DetailedCroppedImageResult represents the cropped image of the card with information about
 * on which side the card was scanned and which part of the image actually represents
 * the card.
 *
 * @param side A side of the card from which the image was cropped.
 */
class DetailedCroppedImageResult private constructor(
    override val bitmap: Bitmap,
    val location: Rectangle?,
    val side: ScanningSide
) : ImageBaseResult {
    companion object {
        private external fun nativeGetImage(nativePointer: Long): Long
        private external fun nativeGetSide(nativePointer: Long): Int

        /**
         * Gets the location of the cropped image.
         *
         * @param location Four-element float array which will have set left, top, width and height of the rectangle
         * describing the location of the cropped image.
         * @return True if location is available, false otherwise.
         */
        private external fun nativeGetLocation(nativePointer: Long, location: FloatArray): Boolean

        /**
         * Returns null when native code reports no location. Otherwise the four floats are left,
         * top, width and height, passed to Rectangle in that order.
         */
        private fun toRectangle(nativePointer: Long): Rectangle? {
            val location = FloatArray(4)
            if (!nativeGetLocation(nativePointer, location)) {
                return null
            }
            return Rectangle(location[0], location[1], location[2], location[3])
        }

        /**
         * The native side value is used directly as an index into ScanningSide entries, so the
         * enum order must match the native numbering; an out-of-range value throws.
         */
        internal fun createFromNativePointer(
            nativePointer: Long
        ): DetailedCroppedImageResult =
            DetailedCroppedImageResult(
                BitmapHelper.createFromBgraImagePointer(
                    nativeGetImage(nativePointer)
                )!!, toRectangle(nativePointer), ScanningSide.entries[nativeGetSide(nativePointer)]
            )
    }
}
