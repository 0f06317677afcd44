/*
 * Copies a native BGRA image, passed as a pointer, into a new ARGB_8888 Bitmap sized from native
 * width and height queries. It returns null when the native conversion fails.
 */
package com.microblink.blinkcard.core.result

import android.graphics.Bitmap

internal class BitmapHelper {
    companion object {
        private external fun nativeConvertToBitmap(nativeImagePointer: Long, outputBitmap: Bitmap): Boolean

        private external fun nativeGetWidth(nativeImagePointer: Long): Int

        private external fun nativeGetHeight(nativeImagePointer: Long): Int

        fun createFromBgraImagePointer(nativePointer: Long): Bitmap? {
            val width = nativeGetWidth(nativePointer)
            val height = nativeGetHeight(nativePointer)

            // Bitmap.createBitmap throws if either native dimension is zero or negative.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            return if (nativeConvertToBitmap(nativePointer, bitmap)) bitmap else null
        }
    }
}
