/*
 * Wraps a Bitmap, a Camera2 Image or a CameraX ImageProxy as a handle to a native image. Each
 * wrapper loads the native library, checks the pixel format and calls nativeInit in its
 * constructor. It passes the pixels, an orientation code and a crop rectangle turned into
 * fractions of the frame, then stores the returned handle in nativeContext. The companion
 * factories fill in a default rotation and crop before constructing one. close terminates the
 * handle and zeroes it, so a second close or a later finalize does nothing.
 */
package com.microblink.blinkcard.core.image

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Size
import androidx.camera.core.ImageProxy
import com.microblink.blinkcard.core.NativeLibraryLoader
import java.nio.ByteBuffer

/**
 * Each implementation shown holds a native handle that is released in close, which is why the
 * interface extends AutoCloseable.
 */
interface InputImage : AutoCloseable {

    val imageRotation: ImageRotation

    /**
     * Given in pixel coordinates of the source image; the constructors divide it by the source
     * width and height before passing it to native code.
     */
    val cropRect: Rect

    /**
     * Defaults to the source dimensions, but the crop fractions are computed from the source's own
     * width and height, not from this value.
     */
    val size: Size

    // Note: this value should never be 0. If it is, the InputImage is not valid and its lifecycle was terminated!
    val nativeInputImage: Long

    class Bitmap(
        val bitmap: android.graphics.Bitmap,
        override val imageRotation: ImageRotation,
        override val cropRect: Rect,
        override val size: Size = Size(bitmap.width, bitmap.height)
    ) : InputImage {

        /**
         * Zero means there is no native image, either because construction never finished or
         * because close already ran.
         */
        private var nativeContext: Long = 0L

        init {
            NativeLibraryLoader.ensureNativeLibraryLoaded()
            // The check runs before nativeInit, so a Bitmap in another config throws without
            // creating any native handle.
            if (bitmap.config != android.graphics.Bitmap.Config.ARGB_8888) {
                throw IllegalArgumentException("Bitmap must be in ARGB_8888 config!")
            }

            // The orientation is passed as an enum ordinal, and the crop becomes fractions: a
            // 1000x500 bitmap with crop (100, 50, 600, 450) gives roiX 0.1, roiY 0.1, roiW 0.5,
            // roiH 0.8; the toFloat calls prevent integer division from truncating these to 0.
            nativeContext = nativeInit(
                bitmap,
                imageRotation.toNativeImageOrientation().ordinal,
                cropRect.left / bitmap.width.toFloat(),
                cropRect.top / bitmap.height.toFloat(),
                (cropRect.right.toFloat() - cropRect.left) / bitmap.width,
                (cropRect.bottom.toFloat() - cropRect.top) / bitmap.height
            )
        }

        private external fun nativeInit(
            bitmap: android.graphics.Bitmap,
            orientationCode: Int,
            roiX: Float,
            roiY: Float,
            roiW: Float,
            roiH: Float
        ): Long

        private external fun nativeTerminate(nativeImage: Long)

        override val nativeInputImage: Long
            get() = nativeContext

        /**
         * Zeroing the handle after nativeTerminate keeps a repeated close, or finalize after
         * close, from terminating the same native image twice.
         */
        override fun close() {
            if (nativeContext != 0L) {
                nativeTerminate(nativeContext)
                nativeContext = 0L
            }
        }

        /**
         * Runs close when the object is garbage collected, as a fallback if the caller never
         * closed it.
         */
        fun finalize() {
            close()
        }
    }

    /**
     * Holds the handle and close logic shared by the Camera2 and CameraX wrappers, which both feed
     * YUV_420_888 planes to the same nativeInit.
     */
    sealed class Camera2Like : InputImage {
        var nativeContext: Long = 0

        /**
         * The superclass init runs before a subclass init, so the library is loaded before the
         * subclass calls nativeInit.
         */
        init {
            NativeLibraryLoader.ensureNativeLibraryLoaded()
        }

        override val nativeInputImage: Long
            get() = nativeContext

        override fun close() {
            if (nativeContext != 0L) {
                nativeTerminate(nativeContext)
                nativeContext = 0L
            }
        }

        fun finalize() {
            close()
        }

        /**
         * Takes each of the three planes with its own row and pixel stride, since YUV_420_888
         * chroma planes may be interleaved or padded.
         */
        external fun nativeInit(
            width: Int,
            height: Int,
            imageOrientation: Int,
            roiX: Float,
            roiY: Float,
            roiWidth: Float,
            roiHeight: Float,
            yBuffer: ByteBuffer,
            yBufferRowStride: Int,
            yBufferPixelStride: Int,
            uBuffer: ByteBuffer,
            uBufferRowStride: Int,
            uBufferPixelStride: Int,
            vBuffer: ByteBuffer,
            vBufferRowStride: Int,
            vBufferPixelStride: Int
        ): Long

        private external fun nativeTerminate(ctx: Long)
    }

    /**
     * InputImage from android.media.Image (Camera2 API).
     */
    class Camera2(
        val image: Image,
        override val imageRotation: ImageRotation,
        override val cropRect: Rect,
        override val size: Size = Size(image.width, image.height)
    ) : Camera2Like() {
        init {
            NativeLibraryLoader.ensureNativeLibraryLoaded()
            // Other formats throw before nativeInit, leaving nativeContext at 0.
            if (image.format != ImageFormat.YUV_420_888) {
                throw RuntimeException("Only YUV_420_888 media format is supported")
            } else {
                // Planes 0, 1 and 2 are Y, U and V in YUV_420_888; the crop fractions are computed
                // as in the Bitmap wrapper.
                nativeContext = nativeInit(
                    image.width,
                    image.height,
                    imageRotation.toNativeImageOrientation().ordinal,
                    cropRect.left / image.width.toFloat(),
                    cropRect.top / image.height.toFloat(),
                    (cropRect.right.toFloat() - cropRect.left) / image.width,
                    (cropRect.bottom.toFloat() - cropRect.top) / image.height,
                    image.planes[0].buffer,
                    image.planes[0].rowStride,
                    image.planes[0].pixelStride,
                    image.planes[1].buffer,
                    image.planes[1].rowStride,
                    image.planes[1].pixelStride,
                    image.planes[2].buffer,
                    image.planes[2].rowStride,
                    image.planes[2].pixelStride
                )
            }
        }
    }

    /**
     * InputImage from a CameraX's ImageProxy.
     */
    class CameraX(
        val image: ImageProxy,
        override val imageRotation: ImageRotation,
        override val cropRect: Rect,
        override val size: Size = Size(image.width, image.height)
    ) : Camera2Like() {
        init {
            NativeLibraryLoader.ensureNativeLibraryLoaded()
            // Same format rule and plane order as the Camera2 wrapper, read through the ImageProxy
            // plane API.
            if (image.format != ImageFormat.YUV_420_888) {
                throw RuntimeException("Only YUV_420_888 media format is supported")
            } else {
                nativeContext = nativeInit(
                    image.width,
                    image.height,
                    imageRotation.toNativeImageOrientation().ordinal,
                    cropRect.left / image.width.toFloat(),
                    cropRect.top / image.height.toFloat(),
                    (cropRect.right.toFloat() - cropRect.left) / image.width,
                    (cropRect.bottom.toFloat() - cropRect.top) / image.height,
                    image.planes[0].buffer,
                    image.planes[0].rowStride,
                    image.planes[0].pixelStride,
                    image.planes[1].buffer,
                    image.planes[1].rowStride,
                    image.planes[1].pixelStride,
                    image.planes[2].buffer,
                    image.planes[2].rowStride,
                    image.planes[2].pixelStride
                )
            }
        }
    }

    companion object {
        /**
         * With the defaults, the image is treated as unrotated and the whole frame is used.
         */
        fun createFromAndroidMediaImage(
            input: android.media.Image,
            rotation: ImageRotation = ImageRotation.Rotation0,
            cropRect: Rect = Rect(0, 0, input.width, input.height)
        ): InputImage {
            return Camera2(input, rotation, cropRect)
        }

        /**
         * By default, rotation comes from the proxy's reported rotationDegrees, where an
         * unsupported value becomes Rotation90, and the crop from the proxy's own cropRect.
         */
        fun createFromCameraXImageProxy(
            image: ImageProxy,
            rotation: ImageRotation = ImageRotation.fromDegreesInt(image.imageInfo.rotationDegrees),
            cropRect: Rect = image.cropRect
        ): InputImage {
            return CameraX(image, rotation, cropRect)
        }

        /**
         * Throws IllegalArgumentException unless the bitmap is ARGB_8888; by default it is
         * unrotated and uncropped.
         */
        fun createFromBitmap(input: android.graphics.Bitmap,
                             rotation: ImageRotation = ImageRotation.Rotation0,
                             cropRect: Rect = Rect(0, 0, input.width, input.height)): InputImage {
            return Bitmap(input, rotation, cropRect)
        }
    }
}
