/*
 * Builds, publishes and tears down one process-wide card-scanning SDK instance. initializeSdk
 * holds a shared mutex while it constructs the instance, prepares resources, verifies the license
 * and loads the native session, then stores the result in sdkInstance. Native work and session
 * creation run on a single-thread processing dispatcher, and each created session is tracked so
 * that close() can shut it down before native termination. Pinglets are sent or retried at
 * initialization, at app background, on an unrecoverable crash, when the network returns and at
 * termination. close() needs a completed initialization; if the processing queue is already
 * closed, it throws IllegalStateException.
 */
package com.microblink.blinkcard.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.microblink.blinkcard.core.license.LicenseManager
import com.microblink.blinkcard.core.license.LicenseToken
import com.microblink.blinkcard.core.network.NetworkCallbackHandle
import com.microblink.blinkcard.core.network.NetworkConnectivityChecker
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.ping.config.PingRetrySendTriggerPoint
import com.microblink.blinkcard.core.ping.config.PingSendTriggerPoint
import com.microblink.blinkcard.core.ping.pinglets.SdkInitStart
import com.microblink.blinkcard.core.ping.util.PingletTracker
import com.microblink.blinkcard.core.ping.util.exceptions.PingGlobalExceptionHandler
import com.microblink.blinkcard.core.resources.ResourceChecker
import com.microblink.blinkcard.core.resources.ResourceDownloader
import com.microblink.blinkcard.core.session.BlinkCardScanningSession
import com.microblink.blinkcard.core.session.BlinkCardSessionSettings
import com.microblink.blinkcard.core.utils.MbLog
import com.microblink.blinkcard.core.utils.UserIdProvider
import com.microblink.blinkcard.core.utils.localFilesPath
import com.microblink.blinkcard.core.utils.retrySendPingletsIfAllowed
import com.microblink.blinkcard.core.utils.sendPingletsIfAllowed
import com.microblink.blinkcard.core.utils.sendPingletsIfAllowedAsync
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val TAG = "BlinkCardSdk"

/**
 * Can only be built through initializeSdk, and it owns the processing thread, the license manager
 * and the network callback until close() releases them.
 */
class BlinkCardSdk private constructor(
    applicationContext: Context,
    internal val resourcesPath: String,
) : AutoCloseable {
    /**
     * Native session loading, session creation and native termination all run on this single
     * thread, so they never run at the same time; close() shuts the thread down at the end.
     */
    internal val processingQueue = newSingleThreadContext("ProcessingQueue")
    /**
     * The license manager gets the same queue, so its work is ordered with the native calls.
     */
    internal val licenseManager = LicenseManager(applicationContext.applicationContext, processingQueue)
    /**
     * The instance keeps the application-level context rather than whatever context the caller
     * passed in.
     */
    internal val applicationContext = applicationContext.applicationContext

    /**
     * Used only by close() to post the removal of the lifecycle observer.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val networkCallbackHandle: NetworkCallbackHandle

    init {
        // Registered as soon as the instance exists, and unregistered in close() or when
        // initialization fails.
        networkCallbackHandle = NetworkConnectivityChecker.registerNetworkAvailableCallback(
            applicationContext
        ) {
            // Each time connectivity returns, pinglets that were not sent yet are retried.
            retrySendPingletsIfAllowed(PingRetrySendTriggerPoint.NetworkBecomesAvailable)
        }

        // Loads the native library in the constructor, so the external functions below can be
        // called once construction returns.
        NativeLibraryLoader.ensureNativeLibraryLoaded()
    }

    /**
     * Runs on the processing queue; a native result of 0 means success, and any other code becomes
     * an SdkInitializationException built from that code.
     */
    private suspend fun loadSession() = withContext(processingQueue) {
        val nativeError = nativeLoadSession(resourcesPath, UserIdProvider.getUserId(applicationContext))
        if (nativeError != 0L) {
            throw SdkInitializationException(InitErrorBuilder.fromNativeLoadError(nativeError))
        }
    }

    private external fun nativeLoadSession(assetsPath: String, userId: String): Long
    private external fun nativeTerminate()

    val licenseToken: LicenseToken
        get() = licenseManager.licenseToken

    /**
     * Guarded by synchronizing on the set itself, because sessions are added on the processing
     * queue but unregisterSession may be called from other threads.
     */
    private val activeSessions = mutableSetOf<BlinkCardScanningSession>()

    /**
     * The session gets this SDK's resources path and user id, and it is registered only after
     * create returns, so a failed create leaves nothing to close.
     */
    suspend fun createScanningSession(
        sessionSettings: BlinkCardSessionSettings = BlinkCardSessionSettings()
    ): BlinkCardScanningSession {
        return withContext(processingQueue) {
            val userId = UserIdProvider.getUserId(applicationContext)
            val session = BlinkCardScanningSession.create(
                sessionSettings = sessionSettings,
                processingQueue = processingQueue,
                resourcesPath = resourcesPath,
                userId = userId,
            )
            synchronized(activeSessions) {
                activeSessions.add(session)
            }
            session
        }
    }

    /**
     * Removing a session that is not in the set does nothing.
     */
    internal fun unregisterSession(session: BlinkCardScanningSession) {
        synchronized(activeSessions) {
            activeSessions.remove(session)
        }
    }

    suspend fun refreshLicenseLease() {
        licenseManager.refreshBaltazarToken()
    }

    /**
     * In download mode, only missing cached files are fetched, and any file that still fails
     * throws with the failed list; otherwise the bundled assets are checked for corruption.
     * Resources are checked before the license, and every exception reaches initializeSdk's
     * runCatching.
     */
    internal suspend fun internalInitialize(context: Context, settings: BlinkCardSdkSettings) {
        if (settings.downloadResources) {
            val filesToDownload = ResourceChecker.checkCachedResources(context, settings.resourceLocalFolder)
            if (filesToDownload.isNotEmpty()) {
                val downloader = ResourceDownloader(timeout = settings.resourceRequestTimeout)
                val downloadFailed = downloader.downloadResources(
                    filesToDownload = filesToDownload,
                    context = context,
                    pathToFolderWithDownloadedFiles = settings.resourceLocalFolder,
                    serverUrl = settings.resourceDownloadUrl
                )
                if (downloadFailed.isNotEmpty()) {
                    throw ResourceDownloadException(downloadFailed)
                }
            }
        } else {
            val corruptedFiles = ResourceChecker.checkAssets(context, settings.resourceLocalFolder)
            if (corruptedFiles.isNotEmpty()) {
                throw CorruptedAssetsException(corruptedFiles)
            }
        }

        licenseManager.setAndVerifyLicense(
            context = context,
            licenseKey = settings.licenseKey,
            licensee = settings.licensee,
            microblinkProxyUrl = settings.microblinkProxyUrl,
        )
    }

    override fun close() {
        // Lifecycle observers must be changed on the main thread, so the removal is posted there.
        // The observer is shared, so only the published instance removes it; a failed or already
        // closed one leaves it to the live SDK.
        if (sdkInstance === this) mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(
                processLifecycleObserver
            )
        }

        try {
            runBlocking(processingQueue) {
                // Copies the set under the lock, so sessions that unregister themselves while
                // closing do not change the list being iterated.
                val sessionsToClose = synchronized(activeSessions) { activeSessions.toList() }
                if (sessionsToClose.isNotEmpty()) {
                    MbLog.i(TAG, "Closing ${sessionsToClose.size} active session(s) during SDK shutdown")
                    // Sessions close one after another in a child job, and one failure is logged
                    // without stopping the rest, so the job as a whole can be cancelled on
                    // timeout.
                    val closeJob = launch {
                        for (session in sessionsToClose) {
                            try {
                                session.closeSuspending()
                            } catch (closeException: Throwable) {
                                MbLog.e(TAG, "Error closing session during SDK shutdown", closeException)
                            }
                        }
                    }

                    // Sessions get a limited time to close before the SDK is terminated anyway
                    try {
                        withTimeout(SESSION_CLOSE_TIMEOUT_MS) {
                            closeJob.join()
                        }
                    } catch (timeoutException: TimeoutCancellationException) {
                        MbLog.w(TAG, "Timeout closing sessions. Proceeding with SDK termination.")
                        closeJob.cancel()
                    }
                }

                // Takes the same mutex as initializeSdk, so termination never overlaps an
                // initialization.
                initMutex.withLock {
                    try {
                        // Native termination runs first, then the crash handler is removed so
                        // termination is not reported as a crash, then pinglets are flushed before
                        // the network callback is dropped.
                        nativeTerminate()
                        PingGlobalExceptionHandler.unregister()
                        sendPingletsIfAllowed(PingSendTriggerPoint.SdkTermination)
                        retrySendPingletsIfAllowed(PingRetrySendTriggerPoint.SdkTermination) {
                            PingManager.registerSdkTerminate()
                        }
                        networkCallbackHandle.unregister()
                    } finally {
                        sdkInstance = null
                        processingQueue.close()
                    }
                }
            }
        } catch (e: CancellationException) {
            // The processing queue no longer accepts work once the SDK has been closed
            throw IllegalStateException("Sdk is already closed!")
        }
    }

    /**
     * If close() throws because the SDK is already closed, the files are not deleted; in
     * bundled-assets mode resourcesPath is the configured folder as given.
     */
    fun closeAndDeleteCachedAssets() {
        close()
        val baseFolderFile = File(resourcesPath)
        baseFolderFile.deleteRecursively()
    }

    /**
     * Closing an instance that is already closed throws IllegalStateException, which is logged
     * here instead of escaping; because sdkInstance is no longer this instance, the observer is
     * not touched.
     */
    fun finalize() {
        try {
            close()
        } catch (e: Exception) {
            MbLog.w(TAG, "Exception during SDK finalization", e)
        }
    }

    companion object {
        /**
         * Set only by initializeSdk after every step succeeds, and cleared by close().
         */
        var sdkInstance: BlinkCardSdk? = null
            private set
        /**
         * Shared by initialization and termination.
         */
        private val initMutex = Mutex()

        /**
         * One observer for the whole process; it is added after a successful initialization and
         * removed by the published instance's close().
         */
        private val processLifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
                sendPingletsIfAllowed(PingSendTriggerPoint.AppMovesToBackground)
            }
        }

        /**
         * The unlocked check returns an existing instance without taking the mutex or running the
         * success steps; errors come back as a failed Result instead of being thrown.
         */
        suspend fun initializeSdk(
            context: Context,
            settings: BlinkCardSdkSettings
        ): Result<BlinkCardSdk> {
            sdkInstance?.let {
                return Result.success(it)
            }

            // Kept outside runCatching so a failure after construction can still close the partly
            // built instance's thread and unregister its network callback.
            var processingQueue: ExecutorCoroutineDispatcher? = null
            var networkCallbackHandle: NetworkCallbackHandle? = null
            return runCatching {
                initMutex.withLock {
                    // Another caller may have finished initialization while this one waited for the lock
                    sdkInstance ?: run {
                        // Ping handling is set up before the init-start pinglet is tracked.
                        PingManager.registerSdkInitAndInitialize(context)

                        PingletTracker.SdkInit.trackSdkInitStart(
                            context = context,
                            product = SdkInitStart.Product.BLINKCARD,
                            userId = UserIdProvider.getUserId(context),
                        )

                        // With downloads, resources live under the app's local files path for the
                        // configured folder; otherwise the configured folder is used as given.
                        val instance = BlinkCardSdk(
                            applicationContext = context.applicationContext,
                            resourcesPath = if (settings.downloadResources) {
                                context.localFilesPath(settings.resourceLocalFolder)
                            } else {
                                settings.resourceLocalFolder
                            }
                        )
                        // Captured as soon as the instance exists, so onFailure can release them
                        // if resource checks, license checks or session loading throw.
                        processingQueue = instance.processingQueue
                        networkCallbackHandle = instance.networkCallbackHandle
                        instance.internalInitialize(context, settings)
                        instance.loadSession()
                        // Published only after the native session has loaded.
                        sdkInstance = instance
                        instance
                    }
                }
            }.onFailure { error ->
                PingletTracker.Error.trackNonFatal(context, error, 0)
                processingQueue?.close()
                networkCallbackHandle?.unregister()
                PingManager.registerSdkTerminate()
            }.onSuccess {
                // Adding a lifecycle observer has to happen on the main thread, hence the switch
                // to Dispatchers.Main; the crash handler sends pinglets asynchronously, and
                // pending pinglets are retried last.
                sendPingletsIfAllowed(PingSendTriggerPoint.SdkInitFinish)

                withContext(Dispatchers.Main) {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
                }

                PingGlobalExceptionHandler.register {
                    sendPingletsIfAllowedAsync(PingSendTriggerPoint.UnrecoverableCrash)
                }

                retrySendPingletsIfAllowed(PingRetrySendTriggerPoint.SdkInitialization)
            }
        }
    }
}
