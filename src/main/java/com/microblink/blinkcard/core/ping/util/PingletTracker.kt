/*
 * Builds Error, Log and SDK-init pinglets and queues each one, with a session number, on the
 * PingManager. The companion holds the two queuing paths: one gets the manager from a Context, and
 * the other uses an existing manager only and drops the pinglet if there is none. Error takes a
 * message and a compacted stack trace from a Throwable. Log and SdkInit fill in the level, or the
 * platform and package name, before queuing.
 */
package com.microblink.blinkcard.core.ping.util

import android.content.Context
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.ping.pinglets.Pinglet
import com.microblink.blinkcard.core.ping.pinglets.SdkInitStart
import com.microblink.blinkcard.core.ping.util.exceptions.PingStackTraceProcessor
import com.microblink.blinkcard.core.ping.pinglets.Error as ErrorPinglet
import com.microblink.blinkcard.core.ping.pinglets.Log as LogPinglet

internal sealed class PingletTracker {

    companion object {
        @JvmStatic
        fun addPingletToQueue(context: Context, pinglet: Pinglet, sessionNumber: Int) {
            PingManager.getInstance(context).add(pinglet, sessionNumber)
        }

        // Silently skips the pinglet when no ping manager has been created yet
        @JvmStatic
        fun addPingletToQueueIfManagerExists(pinglet: Pinglet, sessionNumber: Int) {
            PingManager.getInstanceOrNull()?.add(pinglet, sessionNumber)
        }
    }

    internal object Error {

        /**
         * Falls back to the class's simple name when the throwable has no message, so a bare
         * IllegalStateException() reports "IllegalStateException".
         */
        private fun Throwable.getErrorMessage(): String = message ?: javaClass.simpleName

        private fun Throwable.getOptimizedStackTrace(): String =
            PingStackTraceProcessor.optimizeStackTrace(this)

        fun trackNonFatal(
            context: Context,
            error: Throwable,
            sessionNumber: Int,
        ) {
            addPingletToQueue(context, ErrorPinglet(
                ErrorPinglet.ErrorType.NONFATAL, error.getErrorMessage(), error.getOptimizedStackTrace()),
                sessionNumber)
        }

        /**
         * Needs no Context, so it can be called where none is at hand, but the error is lost if no
         * manager exists.
         */
        fun trackNonFatalIfManagerExists(
            error: Throwable,
            sessionNumber: Int,
        ) {
            addPingletToQueueIfManagerExists(ErrorPinglet(
                ErrorPinglet.ErrorType.NONFATAL, error.getErrorMessage(), error.getOptimizedStackTrace()),
                sessionNumber)
        }

        /**
         * Matches the non-fatal variant except that it marks the pinglet as CRASH.
         */
        fun trackCrashIfManagerExists(
            error: Throwable,
            sessionNumber: Int,
        ) {
            addPingletToQueueIfManagerExists(ErrorPinglet(
                ErrorPinglet.ErrorType.CRASH, error.getErrorMessage(), error.getOptimizedStackTrace()),
                sessionNumber)
        }
    }

    internal object Log {

        private fun trackLog(context: Context, logLevel: LogPinglet.LogLevel, logMessage: String,
            sessionNumber: Int) {
            addPingletToQueue(context, LogPinglet(logLevel, logMessage), sessionNumber)
        }

        /**
         * sessionNumber defaults to 0 when the caller passes none, and the same holds for
         * trackWarning.
         */
        fun trackInfo(context: Context, logMessage: String, sessionNumber: Int = 0) {
            trackLog(context, LogPinglet.LogLevel.INFO, logMessage, sessionNumber)
        }

        fun trackWarning(context: Context, logMessage: String, sessionNumber: Int = 0) {
            trackLog(context, LogPinglet.LogLevel.WARNING, logMessage, sessionNumber)
        }
    }

    internal object SdkInit {

        /**
         * Queued under the fixed SdkInitStart.SESSION_NUMBER rather than a session number from the
         * caller.
         */
        fun trackSdkInitStart(context: Context, product: SdkInitStart.Product, userId: String) {
            // The platform is always ANDROID, and the package name is the host app's.
            addPingletToQueue(context, SdkInitStart(
                product, SdkInitStart.Platform.ANDROID, packageName = context.packageName, userId = userId),
                SdkInitStart.SESSION_NUMBER)
        }

    }
}
