/*
 * Tests several utilities under Robolectric: MbLog's level filtering through a swappable writer,
 * repeat calls to UserIdProvider, byte decoding with a Latin-1 fallback, the two Bitmap Base64
 * JSON serializers, and NetworkConnectivityChecker's callback. MbLog's writer and level are
 * global, so that test restores both in a finally block. The network test takes the registered
 * callback from Robolectric's ConnectivityManager shadow and drives it by hand.
 */
package com.microblink.blinkcard.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import com.microblink.blinkcard.core.network.NetworkConnectivityChecker
import java.io.StringWriter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun mbLogWritesOnlyWhatTheLevelAllows() {
        val out = StringWriter()
        // Saved because logLevel is shared global state that later tests would otherwise inherit.
        val oldLevel = MbLog.logLevel
        MbLog.writer = out
        try {
            MbLog.logLevel = MbLog.LogLevel.WarningsAndErrors
            MbLog.d("T", "debug")
            MbLog.i("T", "info")
            MbLog.w("T", "warning")
            MbLog.e("T", "error", IllegalStateException("cause"))
            MbLog.logLevel = MbLog.LogLevel.None
            MbLog.e("T", "silenced")
            val text = out.toString()
            // Because of startsWith, the warning must be the first text written, which shows the
            // debug and info calls wrote nothing under WarningsAndErrors.
            assertTrue(text, text.startsWith("WarningsAndErrors ${MbLog.getTag("T")}: warning\n"))
            // The throwable is written on the line after its message, as its type and message.
            assertTrue(text.contains("error\njava.lang.IllegalStateException: cause"))
            assertTrue(listOf("debug", "info", "silenced").none { text.contains(it) })
        } finally {
            MbLog.writer = null
            MbLog.logLevel = oldLevel
        }
    }

    @Test
    fun userIdIsMadeOnceAndKept() = runBlocking {
        val first = UserIdProvider.getUserId(context)
        assertEquals(first, UserIdProvider.getUserId(context))
        // Only the length, 36 characters, is checked, not the content.
        assertEquals(36, first.length)
    }

    @Test
    fun bytesAreDecodedAsUtf8ElseLatin1() {
        assertEquals("čoš", StringUtils.convertByteArrayToString("čoš".toByteArray(Charsets.UTF_8)))
        // A lone 0xE9 byte is not valid UTF-8, so decoding falls back to Latin-1, where that byte
        // is é.
        assertEquals("é", StringUtils.convertByteArrayToString(byteArrayOf(0xE9.toByte())))
    }

    @Test
    fun bitmapSerializersRoundTripAndMapEmptyToNull() {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val json = Json.encodeToString(BitmapBase64Serializer, bitmap)
        // Both serializers write the same text, so each reads the other's.
        assertEquals(json, Json.encodeToString(BitmapBase64NonNullSerializer, bitmap))
        val back = Json.decodeFromString(BitmapBase64NonNullSerializer, json)
        // Only the dimensions are compared; pixel colours are not checked after decoding.
        assertEquals(8 to 6, back.width to back.height)

        assertEquals("\"\"", Json.encodeToString(BitmapBase64Serializer, null))
        assertNull(Json.decodeFromString(BitmapBase64Serializer, "\"\""))
    }

    @Test
    fun networkCallbackFiresOnlyWhenTheNetworkComesBack() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(manager)
        // The snapshot taken before registering lets the set difference isolate the checker's own
        // callback; single() fails if it registered none or more than one.
        val before = shadow.networkCallbacks.toSet()
        var calls = 0
        val handle = NetworkConnectivityChecker.registerNetworkAvailableCallback(context) { calls++ }
        val callback = (shadow.networkCallbacks - before).single()
        val network = manager.activeNetwork!!

        callback.onLost(network)
        // Counted because it follows a loss; the repeated onAvailable after it must not be
        // counted, leaving calls at 1.
        callback.onAvailable(network)
        callback.onAvailable(network)
        assertEquals(1, calls)
        callback.onLost(network)
        // A second loss followed by a return counts again, so calls goes from 1 to 2.
        callback.onAvailable(network)
        assertEquals(2, calls)

        // unregister must remove the callback from the manager, which the next line checks through
        // the shadow.
        handle.unregister()
        assertTrue(callback !in shadow.networkCallbacks)
    }
}
