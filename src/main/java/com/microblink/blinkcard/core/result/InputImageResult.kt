/*
 * Wraps an image held by native code as an Android Bitmap plus its rotation. The companion factory
 * reads an image pointer and an orientation code from the native pointer through JNI, converts the
 * image with BitmapHelper and maps the code to an ImageRotation; the private constructor leaves
 * that factory as the only way to build one.
 */
package com.microblink.blinkcard.core.result

import android.graphics.Bitmap
import com.microblink.blinkcard.core.image.ImageRotation

/**
 * Input image
 */
class InputImageResult private constructor(
    override val bitmap: Bitmap,

    /**
     * ImageRotation in which original image is rotated
     */
    val imageRotation: ImageRotation,
) : ImageBaseResult {

    companion object {
        /**
         * Throws a NullPointerException if BitmapHelper returns null, because the bitmap is
         * asserted non-null.
         */
        internal fun createFromNativePointer(nativePointer: Long): InputImageResult {
            return InputImageResult(
                bitmap = BitmapHelper.createFromBgraImagePointer(
                    nativeGetImage(nativePointer)
                )!!,
                convertCppScreenOrientationToImageRotation(
                    nativeGetImageRotation(nativePointer)
                )
            )
        }

        private fun convertCppScreenOrientationToImageRotation(cppOrientation: Int): ImageRotation {
            // Codes are not in rotation order, for example 0 gives Rotation90; any unlisted code
            // falls back to Rotation0.
            return when (cppOrientation) {
                0 -> ImageRotation.Rotation90
                1 -> ImageRotation.Rotation0
                2 -> ImageRotation.Rotation270
                3 -> ImageRotation.Rotation180
                else -> ImageRotation.Rotation0
            }
        }

        ///////////////////////////////////
        /**** NATIVE METHOD STARTS ****/
        ///////////////////////////////////
        private external fun nativeGetImage(nativePointer: Long): Long

        private external fun nativeGetImageRotation(nativePointer: Long): Int
        ///////////////////////////////////
        /**** NATIVE METHOD ENDS ****/
        ///////////////////////////////////
    }
}
