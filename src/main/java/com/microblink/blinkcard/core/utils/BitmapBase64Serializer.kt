package com.microblink.blinkcard.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer for [Bitmap] to Base64 implementation that allows a reverse process to happen
 * by also allowing empty [String] to be considered as null in serialization and vice versa.
 * Note that this implementation doesn't guarantee that when serialized and deserialized the two
 * bitmaps will be equal due to the compression but will be as similar as possible.
 *
 * @see BitmapBase64NonNullSerializer For a bitmap implementation that handles only non-null
 * bitmaps.
 */
object BitmapBase64Serializer : KSerializer<Bitmap?> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        serialName = "Bitmap",
        kind = PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: Bitmap?) {
        if (value == null) {
            // A null bitmap is written as an empty string because the descriptor is a plain
            // STRING, which has no null marker.
            encoder.encodeString("")
            return
        }
        // Delegating keeps non-null output byte-for-byte the same as
        // BitmapBase64NonNullSerializer, so either serializer can read the other's data.
        BitmapBase64NonNullSerializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): Bitmap? {
        val bitmapBase64 = Base64.decode(decoder.decodeString(), Base64.DEFAULT)
        // An empty string decodes to zero bytes and maps back to null. Non-empty data that is not
        // an image still throws instead of becoming null.
        if (bitmapBase64.isEmpty()) return null
        return BitmapFactory.decodeByteArray(bitmapBase64, 0, bitmapBase64.size)
            ?: throw SerializationException("Bitmap cannot be deserialized from Base64.")
    }
}
