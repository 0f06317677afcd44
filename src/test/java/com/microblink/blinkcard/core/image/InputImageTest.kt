package com.microblink.blinkcard.core.image

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.microblink.blinkcard.core.geometry.Point
import com.microblink.blinkcard.core.geometry.Quadrilateral
import com.microblink.blinkcard.core.result.enum_.ProcessingStatus
import com.microblink.blinkcard.core.session.SessionOpener
import com.microblink.blinkcard.core.session.frameBitmap
import com.microblink.blinkcard.core.session.VALID_NUMBER
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private class TestPlane(private val data: ByteBuffer, private val rows: Int, private val pixels: Int) : Image.Plane() {
    override fun getRowStride() = rows
    override fun getPixelStride() = pixels
    override fun getBuffer() = data
}

/**
 * A 64×48 YUV_420_888 image (unless [imageFormat] says otherwise): Y 0 around a card of Y 200 at
 * (10, 8)-(50, 40); each Y row is padded to 72 bytes with 255, which only a reader ignoring the
 * row stride would see.
 */
private class TestImage(private val imageFormat: Int = ImageFormat.YUV_420_888) : Image() {
    private val yPlane = ByteBuffer.allocateDirect(72 * 48).apply {
        for (y in 0 until 48) for (x in 0 until 72) {
            put(y * 72 + x, if (x >= 64) 255.toByte() else if (x in 10 until 50 && y in 8 until 40) 200.toByte() else 0)
        }
    }
    private val planes = arrayOf<Plane>(
        TestPlane(yPlane, 72, 1),
        TestPlane(ByteBuffer.allocateDirect(32 * 24), 32, 1),
        TestPlane(ByteBuffer.allocateDirect(32 * 24), 32, 1),
    )

    override fun getFormat() = imageFormat
    override fun getWidth() = 64
    override fun getHeight() = 48
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

private class TestProxy(private val image: TestImage, private var crop: Rect, private val degrees: Int) : ImageProxy {
    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect!! }
    override fun getFormat() = image.format
    override fun getHeight() = image.height
    override fun getWidth() = image.width
    override fun getImage() = image
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = image.planes.map { plane ->
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = plane.pixelStride
            override fun getBuffer() = plane.buffer
        }
    }.toTypedArray()
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = degrees
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}

private fun box(left: Int, top: Int, right: Int, bottom: Int) =
    Quadrilateral(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom))

@RunWith(RobolectricTestRunner::class)
class InputImageTest {
    private val sessions = SessionOpener()

    @After
    fun tearDown() = sessions.closeAll()

    /** Processes [image] in a new session and gives the card location found, closing the image. */
    private fun locate(image: InputImage): Quadrilateral? = runBlocking {
        sessions.open().process(image).getOrThrow().inputImageAnalysisResult.cardLocation
            .also { image.close() }
    }

    @Test
    fun createsImagesFromEachSource() {
        val bitmapImage = InputImage.createFromBitmap(frameBitmap(VALID_NUMBER))
        assertNotEquals(0L, bitmapImage.nativeInputImage)
        assertEquals(Rect(0, 0, 400, 260), bitmapImage.cropRect)
        bitmapImage.close()
        bitmapImage.close()
        assertEquals(0L, bitmapImage.nativeInputImage)
        assertThrows(IllegalArgumentException::class.java) {
            InputImage.createFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565))
        }

        assertEquals(box(10, 8, 50, 40), locate(InputImage.createFromAndroidMediaImage(TestImage())))
        assertThrows(RuntimeException::class.java) {
            InputImage.createFromAndroidMediaImage(TestImage(ImageFormat.JPEG))
        }

        // Rotation and crop come from the proxy.
        val proxyImage = InputImage.createFromCameraXImageProxy(TestProxy(TestImage(), Rect(0, 0, 30, 48), 270))
        assertEquals(ImageRotation.Rotation270, proxyImage.imageRotation)
        assertEquals(box(10, 8, 30, 40), locate(proxyImage))
        assertThrows(RuntimeException::class.java) {
            InputImage.createFromCameraXImageProxy(TestProxy(TestImage(ImageFormat.NV21), Rect(0, 0, 64, 48), 0))
        }
    }

    @Test
    fun rotationsAndCropsReachTheEngineAsOrientationsAndFractions() {
        // Ordinals of NativeImageScreenOrientation sent for Rotation0, 90, 180 and 270.
        assertEquals(listOf(1, 0, 3, 2), ImageRotation.entries.map { it.toNativeImageOrientation().ordinal })
        val unsupported = InputImage.createFromCameraXImageProxy(TestProxy(TestImage(), Rect(0, 0, 64, 48), 45))
        unsupported.close()
        assertEquals(ImageRotation.Rotation90, unsupported.imageRotation)

        val frame = frameBitmap(VALID_NUMBER)
        assertEquals(box(40, 30, 200, 230), locate(InputImage.createFromBitmap(frame, cropRect = Rect(0, 0, 200, 260))))
        val outside = InputImage.createFromBitmap(frame, ImageRotation.Rotation180, Rect(0, 0, 30, 260))
        val result = runBlocking { sessions.open().process(outside).getOrThrow() }
        outside.close()
        assertEquals(ProcessingStatus.DetectionFailed, result.inputImageAnalysisResult.processingStatus)
    }
}
