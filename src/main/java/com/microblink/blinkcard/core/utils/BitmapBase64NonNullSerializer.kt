package com.microblink.blinkcard.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer of a non-null [Bitmap] to a Base64 string of its JPEG-compressed data.
 *
 * @see BitmapBase64Serializer For a bitmap implementation that can also serialize a null bitmap
 * as an empty [String] and deserialize an empty [String] back as null.
 */
internal object BitmapBase64NonNullSerializer : KSerializer<Bitmap> {

    /**
     * The JPEG quality used when compressing the bitmap.
     */
    private const val COMPRESSED_IMAGE_QUALITY = 95

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        serialName = "NonNullBitmap",
        kind = PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: Bitmap) {
        ByteArrayOutputStream().use {
            // JPEG is lossy, so a serialized and deserialized bitmap is only close to the source.
            // A false result from compress is turned into a SerializationException rather than
            // writing an empty string.
            if (value.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_IMAGE_QUALITY, it)) {
                // NO_WRAP keeps the whole Base64 payload on one line, with no inserted line
                // breaks, inside the encoded string.
                val json = Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
                encoder.encodeString(json)
            } else {
                throw SerializationException("Couldn't serialize Bitmap to Base64.")
            }
        }
    }

    override fun deserialize(decoder: Decoder): Bitmap {
        // DEFAULT decoding also accepts wrapped input. Base64 that is not valid makes decode
        // throw. Bytes that are not an image make decodeByteArray return null, which is rethrown
        // below.
        val bitmapBase64 = Base64.decode(decoder.decodeString(), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bitmapBase64, 0, bitmapBase64.size)
            ?: throw SerializationException("Bitmap cannot be deserialized from Base64.")
    }
}
