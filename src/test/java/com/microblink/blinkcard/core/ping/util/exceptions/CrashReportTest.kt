/*
 * Tests crash reporting and stack trace trimming. Once registered, PingGlobalExceptionHandler
 * turns an uncaught thread exception into a Crash error pinglet and sends it through the callback
 * given to register. It also passes the exception on to the default handler that was installed
 * before it. After unregister, exceptions reach only that earlier handler. The second test checks
 * how PingStackTraceProcessor collapses framework frames, recursion and very long traces.
 */
package com.microblink.blinkcard.core.ping.util.exceptions

import android.content.Context
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.ping.PingStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.PingCollectorServer

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Starts a thread that throws, and joins it, so by the time this returns the default
     * uncaught-exception handler has already run on that thread.
     */
    private fun crashThread(error: Throwable) = Thread { throw error }.apply { start(); join() }

    @Test
    fun uncaughtExceptionIsReportedThenPassedOnUntilUnregistered() = runBlocking {
        // The default handler is JVM-wide, so it is saved here and restored in finally.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        // Collects what the crash handler passes on, to check the chaining below.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn += error }
        val collector = PingCollectorServer()
        try {
            // A manager left by another test may hold another app's storage.
            PingManager.getInstance(context)
            while (PingManager.getInstanceOrNull() != null) PingManager.registerSdkTerminate()
            val manager = PingManager.getInstance(context).apply { setPingProxyUrl(collector.start()) }
            val sends = mutableListOf<Deferred<PingStatus>>()
            // The handler calls this once per crash; the Deferred of each send is kept so the test
            // can await it.
            PingGlobalExceptionHandler.register { manager.sendPingletsAsync().also { sends += it } }

            val crash = IllegalStateException("crashed")
            crashThread(crash)
            // The handler waits a bounded time only, so the test waits for the send itself.
            assertEquals(PingStatus.Success, sends.single().await())
            val data = collector.envelopes.single()["pinglets"]!!.jsonArray.single().jsonObject["data"]!!.jsonObject
            assertEquals("Crash", data["errorType"]!!.jsonPrimitive.content)
            assertEquals("crashed", data["errorMessage"]!!.jsonPrimitive.content)
            val stackTrace = data["stackTrace"]!!.jsonPrimitive.content
            // The text starts like a standard Throwable printout: class, message, newline, tab and
            // "at".
            assertTrue(stackTrace, stackTrace.startsWith("java.lang.IllegalStateException: crashed\n\tat "))

            PingGlobalExceptionHandler.unregister()
            val later = RuntimeException("later")
            crashThread(later)
            // Both crashes reached the earlier handler: the first through the registered handler,
            // the second directly.
            assertEquals(listOf(crash, later), passedOn)
            // No send was made for the crash after unregister, and no pinglet for it was queued,
            // since an explicit send posts nothing new.
            assertEquals(1, sends.size)
            assertEquals(PingStatus.Success, manager.sendPingletsAsync().await())
            assertEquals(1, collector.envelopes.size)
        } finally {
            PingGlobalExceptionHandler.unregister()
            Thread.setDefaultUncaughtExceptionHandler(original)
            PingManager.registerSdkTerminate()
            collector.stop()
        }
    }

    @Test
    fun stackTraceIsTrimmed() {
        fun frame(className: String, method: String, line: Int) = StackTraceElement(className, method, "F.kt", line)
        // 1 app frame, 3 android.os.Handler frames, 15 frames of one recursive method and 1100
        // distinct deep frames, 1119 in all.
        val frames = listOf(frame("com.example.App", "top", 1)) +
            List(3) { frame("android.os.Handler", "dispatch", it) } +
            List(15) { frame("com.example.App", "recurse", it) } +
            List(1100) { frame("com.example.Deep", "m$it", it) }
        val error = RuntimeException("outer", IllegalArgumentException("inner"))
        error.stackTrace = frames.toTypedArray()
        // The cause's single java.lang.Thread frame collapses to a one-frame marker.
        error.cause!!.stackTrace = arrayOf(frame("java.lang.Thread", "run", 1))

        val lines = PingStackTraceProcessor.optimizeStackTrace(error).lines()

        // Framework frames become one marker, recursion keeps ten frames, and the 1114 frames
        // left are cut to 1024 elements from the middle (91 deep frames).
        assertEquals(listOf("java.lang.RuntimeException: outer", "\tat com.example.App.top(F.kt:1)", "\t... <3 frames omitted>"), lines.take(3))
        assertEquals(10, lines.count { it.contains(".recurse(") })
        val middle = lines.indexOf("\t... <91 frames omitted>")
        // The kept deep frames are m0 to m497 before the marker and m589 to m1099 after it: 498
        // plus 511 make 1009 of 1100, so 91 are dropped.
        assertEquals("\tat com.example.Deep.m497(F.kt:497)", lines[middle - 1])
        assertEquals("\tat com.example.Deep.m589(F.kt:589)", lines[middle + 1])
        // Index 1022 is the last deep frame; the final empty string comes from the trailing
        // newline that lines() splits off.
        assertEquals(
            listOf("\tat com.example.Deep.m1099(F.kt:1099)", "Caused by: java.lang.IllegalArgumentException: inner", "\t... <1 frames omitted>", ""),
            lines.subList(1022, lines.size),
        )
    }
}
