package com.microblink.blinkcard.core.utils

import android.util.Log
import java.io.PrintWriter
import java.io.Writer

/**
 * The SDK's log: every message goes to android.util.Log under the SDK's tag and, when the app has
 * set a [writer], to that writer too. Only messages at or below [logLevel] are written.
 */
object MbLog {
    /**
     * Ordered so that a higher ordinal logs more: [None] writes nothing, [Verbose] everything.
     */
    enum class LogLevel {
        None,
        WarningsAndErrors,
        Info,
        Verbose,
    }

    var logLevel: LogLevel = LogLevel.WarningsAndErrors

    /**
     * An extra destination for the log, set by the app; null writes to android.util.Log only.
     */
    var writer: Writer? = null

    private const val TAG_PREFIX = "BlinkCard"

    fun getTag(tag: String): String = "$TAG_PREFIX.$tag"

    fun d(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.Verbose, tag, message, throwable) { t -> Log.d(t, message, throwable) }

    fun i(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.Info, tag, message, throwable) { t -> Log.i(t, message, throwable) }

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.WarningsAndErrors, tag, message, throwable) { t -> Log.w(t, message, throwable) }

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.WarningsAndErrors, tag, message, throwable) { t -> Log.e(t, message, throwable) }

    private inline fun log(
        level: LogLevel,
        tag: String,
        message: String,
        throwable: Throwable?,
        toAndroidLog: (String) -> Unit
    ) {
        if (logLevel.ordinal < level.ordinal) return
        val fullTag = getTag(tag)
        toAndroidLog(fullTag)
        printToWriter(level, fullTag, message, throwable)
    }

    /**
     * Writes one line, "LEVEL tag: message", to the app's writer, followed by the stack trace of
     * [throwable] if there is one. The tag is written as given.
     */
    fun printToWriter(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        val out = writer ?: return
        synchronized(out) {
            out.write("${level.name} $tag: $message\n")
            throwable?.let { PrintWriter(out).apply { it.printStackTrace(this) }.flush() }
            out.flush()
        }
    }
}
