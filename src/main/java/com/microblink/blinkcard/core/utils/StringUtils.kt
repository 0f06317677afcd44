/*
 * Turns raw bytes into text by trying several charsets in order with strict decoders and returning
 * the first decoding that succeeds.
 */
package com.microblink.blinkcard.core.utils

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

object StringUtils {

    @JvmStatic
    fun convertByteArrayToString(rawBytes: ByteArray): String {
        val toTest = arrayOf("UTF-8", "ISO-8859-1", "UTF-16", "US-ASCII")

        for (codeSet in toTest) {
            // A new decoder reports malformed or unmappable input by throwing instead of
            // substituting characters, so a failed decode moves on to the next charset.
            val codeDecoder = Charset.forName(codeSet).newDecoder()
            try {
                val buffer = codeDecoder.decode(ByteBuffer.wrap(rawBytes))
                return buffer.toString()
            } catch (e: CharacterCodingException) {
                //nothing to do, just continue the loop to the next charset
            }
        }

        return String(rawBytes, Charset.forName("US-ASCII") )
    }
}
