package com.microblink.blinkcard.core.session

import com.microblink.blinkcard.core.BlinkCardSdk
import com.microblink.blinkcard.core.InitErrorBuilder
import com.microblink.blinkcard.core.NativeLibraryLoader
import com.microblink.blinkcard.core.SdkInitializationException
import com.microblink.blinkcard.core.image.InputImage
import com.microblink.blinkcard.core.ping.config.PingSendTriggerPoint
import com.microblink.blinkcard.core.result.ScanningStatus
import com.microblink.blinkcard.core.settings.ScanningSettings
import com.microblink.blinkcard.core.utils.MbLog
import com.microblink.blinkcard.core.utils.sendPingletsIfAllowed
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * BlinkCardScanningSession provides an API for performing card scanning operations based on the provided
 * scanning settings. This class uses native code to process images to detect cards, extract information,
 * and perform various validation checks depending on the provided settings.
 */
class BlinkCardScanningSession private constructor(
    private val sessionSettings: BlinkCardSessionSettings,
    private val processingQueue: ExecutorCoroutineDispatcher,
    resourcesPath: String,
    userId: String,
) : AutoCloseable {

    private var nativeContext: Long

    private var firstFrameProcessed = false
    private var firstSideScanned = false
    private var successfulScanOccurred = false

    /** A boolean indicating whether the scanning process has been programmatically cancelled. */
    var isCanceled = false

    /** An atomic boolean variable indicating whether the session is being closed. */
    private val isClosing = AtomicBoolean(false)

    /** The number of this scanning session. */
    val sessionNumber: Int

    /** The id of this scanning session. */
    private val sessionId: String

    init {
        NativeLibraryLoader.ensureNativeLibraryLoaded()
        nativeContext = nativeSessionCreate()
        // A zero handle means creation failed. Zero is also the value isSessionOpen() reads as
        // closed.
        if (nativeContext == 0L) {
            throw IllegalStateException("Failed to create native session")
        }

        // set necessary settings to native session
        nativeSetResourcesPath(nativeContext, resourcesPath)
        // Sent as an ordinal, so reordering the input image source constants changes the value
        // native sees.
        nativeSetSessionSettingsEnums(
            nativeContext = nativeContext,
            sessionSettingsEnums = intArrayOf(
                sessionSettings.inputImageSource.ordinal
            )
        )
        // Settings are pushed before nativeSessionInitialize, so they are already in place when it
        // runs.
        setScanningSettings(sessionSettings.scanningSettings)

        val nativeLoadError = nativeSessionInitialize(
            nativeContext,
            userId
        )
        // Any non-zero value is a native load error code.
        if (nativeLoadError != 0L) {
            throw SdkInitializationException(
                InitErrorBuilder.fromNativeLoadError(nativeLoadError)
            )
        }

        // Read only after initialization succeeded.
        sessionId = nativeGetSessionId(nativeContext)
        sessionNumber = nativeGetSessionNumber(nativeContext).toInt()
    }

    /**
     * Closes the session on the processing queue context.
     */
    @Synchronized
    private fun closeInternalOnProcessingQueue() {
        // Only the first caller past this point terminates the native session, so close(),
        // closeSuspending() and finalize() may all run without terminating it twice.
        if (isClosing.compareAndSet(false, true)) {
            if (isSessionOpen()) {
                try {
                        // The native session is cancelled before it is terminated. Both calls run
                        // on processingQueue, so they cannot overlap a nativeProcess call made
                        // through process().
                        nativeCancel(nativeContext)
                    nativeSessionTerminate(nativeContext)
                } catch (_: CancellationException) {
                    logWarning("Processing queue closed during session termination - cleaning up directly")
                } finally {
                    // Ensure native context is always nullified and session is unregistered
                    nativeContext = 0
                    // By this point the handle is already 0, so isSessionOpen() is false for
                    // anything the pinglet sender or unregisterSession triggers.
                    BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.SessionTermination)
                    // unregister processor from the sdk instance
                    BlinkCardSdk.sdkInstance?.unregisterSession(this)
                }
            }
        }
    }

    private fun setScanningSettings(scanningSettings: ScanningSettings) {
        // Native reads these by position, and each value is an enum ordinal. Reordering the
        // entries, or the constants of any of these enums, changes what native receives.
        nativeSetScanningSettingsEnums(
            nativeContext = nativeContext,
            scanningSessionSettingsEnums = intArrayOf(
                scanningSettings.tiltDetectionLevel.ordinal,
                scanningSettings.livenessSettings.screenCheckStrictnessLevel.ordinal,
                scanningSettings.livenessSettings.photocopyCheckStrictnessLevel.ordinal,
                scanningSettings.anonymizationSettings.cardNumberAnonymizationSettings.anonymizationMode.ordinal,
                scanningSettings.anonymizationSettings.cardNumberPrefixAnonymizationMode.ordinal,
                scanningSettings.anonymizationSettings.cvvAnonymizationMode.ordinal,
                scanningSettings.anonymizationSettings.ibanAnonymizationMode.ordinal,
                scanningSettings.anonymizationSettings.cardholderNameAnonymizationMode.ordinal,
            )
        )
        // Positional like the enum array: the order of the entries must stay in step with native.
        nativeSetScanningSettingsBooleans(
            nativeContext = nativeContext,
            scanningSettingsBooleans = booleanArrayOf(
                scanningSettings.skipImagesWithBlur,
                scanningSettings.extractionSettings.extractIban,
                scanningSettings.extractionSettings.extractExpiryDate,
                scanningSettings.extractionSettings.extractCardholderName,
                scanningSettings.extractionSettings.extractCvv,
                scanningSettings.extractionSettings.extractInvalidCardNumber,
                scanningSettings.croppedImageSettings.returnCardImage,
                scanningSettings.livenessSettings.enableCardHeldInHandCheck
            )
        )
        // Positional: the margin comes first, then the extension factor, then the two liveness
        // values.
        nativeSetScanningSettingsFloats(
            nativeContext = nativeContext,
            scanningSettingsFloats = floatArrayOf(
                scanningSettings.inputImageMargin,
                scanningSettings.croppedImageSettings.extensionFactor,
                scanningSettings.livenessSettings.handToCardSizeRatio,
                scanningSettings.livenessSettings.handCardOverlapThreshold,
            )
        )
        nativeSetCroppedImageSettingsDotsPerInch(
            nativeContext = nativeContext,
            dotsPerInch = scanningSettings.croppedImageSettings.dotsPerInch.toInt() and 0xFFFF
        )
        nativeSetAnonymizationSettingsDigitsVisible(
            nativeContext = nativeContext,
            digitsVisible = intArrayOf(
                scanningSettings.anonymizationSettings.cardNumberAnonymizationSettings.prefixDigitsVisible.toInt() and 0xFF,
                scanningSettings.anonymizationSettings.cardNumberAnonymizationSettings.suffixDigitsVisible.toInt() and 0xFF,
            )
        )
    }

    private fun isSessionOpen(): Boolean {
        return nativeContext != 0L
    }


    /**
     * Open but closing counts as inactive, so new work is refused as soon as closing begins.
     */
    private fun isSessionActive(): Boolean {
        return isSessionOpen() && !isClosing.get()
    }

    private external fun nativeSessionCreate(): Long
    private external fun nativeSessionInitialize(
        nativeContext: Long,
        userId: String,
    ): Long

    private external fun nativeSessionTerminate(nativeContext: Long)
    private external fun nativeGetSessionId(nativeContext: Long): String
    private external fun nativeGetSessionNumber(nativeContext: Long): Long
    private external fun nativeGetResult(nativeContext: Long): Long
    private external fun nativeReset(nativeContext: Long, resetResult: IntArray)
    private external fun nativeCancel(nativeContext: Long)
    private external fun nativeProcess(
        nativeContext: Long,
        nativeImageContext: Long,
        processResult: LongArray
    )

    private external fun nativeSetResourcesPath(nativeContext: Long, resourcesPath: String)
    private external fun nativeSetSessionSettingsEnums(
        nativeContext: Long,
        sessionSettingsEnums: IntArray
    )

    private external fun nativeSetScanningSettingsEnums(
        nativeContext: Long,
        scanningSessionSettingsEnums: IntArray
    )

    private external fun nativeSetScanningSettingsBooleans(
        nativeContext: Long,
        scanningSettingsBooleans: BooleanArray
    )

    private external fun nativeSetScanningSettingsFloats(
        nativeContext: Long,
        scanningSettingsFloats: FloatArray
    )

    private external fun nativeSetCroppedImageSettingsDotsPerInch(
        nativeContext: Long,
        dotsPerInch: Int
    )

    private external fun nativeSetAnonymizationSettingsDigitsVisible(
        nativeContext: Long,
        digitsVisible: IntArray
    )

    companion object {
        /**
         * Creates BlinkCardScanningSession for performing card scanning based on the provided sessionSettings.
         *
         * @param sessionSettings The session settings for scanning.
         * @param processingQueue The coroutine dispatcher for processing queue.
         * @param resourcesPath The path to the resources (models) needed by native scanner for scanning.
         * @param userId The user id passed to the native session.
         */
        internal suspend fun create(
            sessionSettings: BlinkCardSessionSettings,
            processingQueue: ExecutorCoroutineDispatcher,
            resourcesPath: String,
            userId: String
        ): BlinkCardScanningSession {
            // A constructor failure propagates before any license check or pinglet.
            val session = BlinkCardScanningSession(
                sessionSettings = sessionSettings,
                processingQueue = processingQueue,
                resourcesPath = resourcesPath,
                userId = userId
            )
            try {
                BlinkCardSdk.sdkInstance?.licenseManager?.onScanningStarted()
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown unlogged, so it is not reported as a failed
                // license check.
                throw e
            } catch (e: Exception) {
                logError("License check failed", e)
                // The caller never gets the session, so it is closed here.
                session.closeSuspending()
                throw e
            }
            BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.SessionInitFinish)
            return session
        }
    }

    /**
     * Asynchronously processes an image and returns the result.
     *
     * @param image The input image to be processed.
     * @return The Result containing the BlinkCardProcessResult resulting of the scanning on success, or an error on failure.
     */
    suspend fun process(image: InputImage): Result<BlinkCardProcessResult> {
        // Check if session is still active before attempting to dispatch
        // If session is closing, cancel this call immediately
        if (!isSessionActive()) {
            // Returned as a failure rather than thrown, matching the other error paths of this
            // method.
            return Result.failure(IllegalStateException("Session has already been closed"))
        }

        // withContext can throw CancellationException if the processing queue is
        // closed (processingQueue.close()) while this coroutine is dispatching to it.
        // Catch here and propagate cleanly rather than letting the exception crash the app.
        return try {
            // Every native call except cancellation runs on processingQueue. This serializes it
            // with close and with the first-time pinglet flags.
            withContext(processingQueue) {
                // close() may have run on the queue after the check above.
                if (!isSessionActive()) {
                    return@withContext Result.failure(IllegalStateException("Session has already been closed"))
                }
                // Perform license checks
                BlinkCardSdk.sdkInstance?.licenseManager?.onScanningStarted()

                // Slot 0 receives the result pointer. When that is 0, slot 1 receives the reason
                // code.
                val processResult = LongArray(2)
                nativeProcess(nativeContext, image.nativeInputImage, processResult)

                // Sent once per session instance. restartSession() does not reset this flag or the
                // two below.
                if (!firstFrameProcessed) {
                    BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.ScanStarted)
                    firstFrameProcessed = true
                }

                // A zero result pointer means the scan was already completed
                // or its result was already retrieved.

                if (processResult[0] != 0L) {
                    val processResultInstance =
                        BlinkCardProcessResult.fromProcessResultPointer(processResult[0])

                    // Sent at most once per session, on the first result whose status is
                    // SideScanned.
                    if (!firstSideScanned && processResultInstance.resultCompleteness.scanningStatus == ScanningStatus.SideScanned) {
                        BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.FirstSideScanned)
                        firstSideScanned = true
                    }
                    // Sent at most once per session, on the first result whose status is
                    // CardScanned.
                    if (!successfulScanOccurred && processResultInstance.resultCompleteness.scanningStatus == ScanningStatus.CardScanned) {
                        BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.ScanSuccessful)
                        successfulScanOccurred = true
                    }
                    return@withContext Result.success(processResultInstance)
                } else {
                    // 0 means the scan was already completed, and 1 means the result was already
                    // retrieved. Any other code becomes a generic failure.
                    val exception = when (processResult[1]) {
                        0L -> ScanAlreadyCompletedException()
                        1L -> ResultRetrievedException()
                        else -> {
                            IllegalStateException("Unhandled exception in process()!")
                        }
                    }
                    return@withContext Result.failure(exception)
                }
            }
        } catch (e: CancellationException) {
            // withContext() was cancelled - likely because the processing queue is
            // closed during session.close() while we were dispatching. This is a
            // normal race condition, not a fatal error.
            logWarning("Processing queue closed during image processing - session is being terminated")
            // Cancellation becomes a failed Result, so callers of process() see no exception.
            Result.failure(IllegalStateException("Session has been closed during processing"))
        }
    }

    /**
     * Cancels active processing request.
     *
     * Synchronized with closing, so the handle cannot be terminated between the check and the
     * cancel call.
     */
    @Synchronized
    fun cancelActiveProcess() {
        // Check if session is still active before cancelling
        if (!isSessionActive()) {
            logWarning("Cannot cancel process - session is already closed or closing")
            return
        }

        // This runs on the calling thread, not processingQueue, so it can reach a nativeProcess
        // call that is still in progress.
        nativeCancel(nativeContext)
        isCanceled = true
    }

    /**
     * Restart session scanning process.
     *
     * If scan was already done or getResult() was already called,
     * the scan process cannot be restarted and an error will be logged.
     *
     * @return true if session is successfully restarted. False otherwise.
     */
    suspend fun restartSession(): Boolean {
        // Check if session is still active before restarting
        if (!isSessionActive()) {
            logWarning("Cannot restart session - session is already closed or closing")
            return false
        }

        // Slot 0 is 1 on success. Otherwise slot 1 holds the reason, with 0 for already completed
        // and 1 for result retrieved.
        val resultArray = IntArray(2)

        // close() may have run on the queue after the check above.
        val open = withContext(processingQueue) {
            isSessionActive().also { if (it) nativeReset(nativeContext, resultArray) }
        }
        if (!open) {
            logWarning("Cannot restart session - session is already closed or closing")
            return false
        }

        if (resultArray[0] != 1) {
            // A known reason is logged and yields false. An unknown reason throws instead of
            // returning false.
            val exception: RuntimeException = if (resultArray[1] == 0)
                ScanAlreadyCompletedException()
            else if (resultArray[1] == 1)
                ResultRetrievedException()
            else
                throw IllegalStateException("Unknown error in restartSession()!")
            logError("Session cannot be reset", exception)
            return false
        }

        return true
    }


    /**
     * Retrieves the scanning result. The returned BlinkCardScanningResult
     * has all the information that was retrieved from the scanned card.
     *
     * @return The result of the scanning process.
     * @throws IllegalStateException if the session has already been closed.
     */
    suspend fun getResult(): BlinkCardScanningResult {
        // Check if session is still active before attempting to get result
        if (!isSessionActive())
            // Unlike process(), this throws rather than returning a failure.
            throw IllegalStateException("Cannot get result - session has already been closed!")

        // Retrieval runs on processingQueue, so it cannot interleave with nativeProcess or
        // termination.
        return withContext(processingQueue) {
            // close() may have run on the queue after the check above.
            if (!isSessionActive())
                throw IllegalStateException("Cannot get result - session has already been closed!")
            val result =
                BlinkCardScanningResult.fromScanningResultPointer(nativeGetResult(nativeContext))
            // Sent on every successful retrieval; no once-per-session flag guards it.
            BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.SessionResultRetrieval)
            result
        }
    }


    /**
     * Closes the scanning session and releases any associated resources.
     */
    override fun close() {
        // Exceptions from dispatching are logged instead of thrown, so close() does not throw
        // them.
        try {
            // Blocks the caller until closing finishes on processingQueue. A thread of that
            // dispatcher must use closeSuspending() instead.
            runBlocking(processingQueue) {
                closeInternalOnProcessingQueue()
            }
        } catch (e: Exception) {
            // The processing queue could not be dispatched to; nothing more to do here.
            logWarning("session.close() could not dispatch to processing queue — session was likely already terminated during SDK shutdown", e)
        }
    }

    /**
     * Internal suspend variant of [close] for callers already running on [processingQueue].
     * Using [runBlocking] there would self-deadlock because [runBlocking] blocks the calling
     * thread waiting for the task it submitted to finish — but that task cannot run since the
     * thread is already blocked. This variant suspends instead.
     */
    internal suspend fun closeSuspending() {
        // Dispatch failures are logged, never thrown, as in close().
        try {
            withContext(processingQueue) {
                closeInternalOnProcessingQueue()
            }
        } catch (e: Exception) {
            logWarning("closeSuspending() could not dispatch to processing queue — session was likely already terminated during SDK shutdown", e)
        }
    }

    /**
     * Relies on the isClosing guard, so running after an explicit close() does nothing further.
     */
    fun finalize() {
        close()
    }
}

private const val LOG_TAG = "BlinkCardScanningSession"

/** Logs a warning through both Android log and the MbLog writer, if the log level allows it. */
private fun logWarning(message: String, throwable: Throwable? = null) {
    MbLog.w(LOG_TAG, message, throwable)
}

/** Logs an error through both Android log and the MbLog writer, if the log level allows it. */
private fun logError(message: String, throwable: Throwable? = null) {
    // Errors are gated by the same WarningsAndErrors level as warnings.
    MbLog.e(LOG_TAG, message, throwable)
}
