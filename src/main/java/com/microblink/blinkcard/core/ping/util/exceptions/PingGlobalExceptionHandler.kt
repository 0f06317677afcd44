package com.microblink.blinkcard.core.ping.util.exceptions

import com.microblink.blinkcard.core.ping.PingStatus
import com.microblink.blinkcard.core.ping.util.PingletTracker
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Default uncaught-exception handler that reports crashes as pinglets before handing them on to
 * the handler that was installed before it.
 */
internal object PingGlobalExceptionHandler {
    /**
     * How long a crashing thread waits for the pinglets sent by the callback.
     */
    private const val SEND_TIMEOUT_MS = 2_000L

    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private var installedHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Installs the handler. On an uncaught exception it queues a crash pinglet (when a ping
     * manager exists), runs [callback], waits up to [SEND_TIMEOUT_MS] for the send it returns
     * (null means nothing to wait for), then passes the exception to the previous handler.
     *
     * Registering again while installed only replaces the callback.
     */
    @Synchronized
    fun register(callback: () -> Deferred<PingStatus>?) {
        val previous = if (installedHandler != null) previousHandler else Thread.getDefaultUncaughtExceptionHandler()
        val handler = Thread.UncaughtExceptionHandler { thread, throwable ->
            try {
                PingletTracker.Error.trackCrashIfManagerExists(throwable, 0)
                val pendingSend = callback()
                if (pendingSend != null) {
                    runBlocking { withTimeoutOrNull(SEND_TIMEOUT_MS) { pendingSend.await() } }
                }
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
        previousHandler = previous
        installedHandler = handler
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    /**
     * Puts back the handler that was installed before [register]; does nothing when not
     * registered.
     */
    @Synchronized
    fun unregister() {
        if (installedHandler == null) return
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        previousHandler = null
        installedHandler = null
    }
}
