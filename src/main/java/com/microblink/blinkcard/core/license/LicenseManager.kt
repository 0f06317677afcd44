/*
 * Loads a license key into the native library, turns the native token into a LicenseToken, and
 * keeps it usable by getting server permission through BaltazarService when the token needs it.
 * setAndVerifyLicense must run first. It builds the token on processingQueue, checks an optional
 * proxy URL and then calls verifyLicenseToken, which either throws, starts a background refresh,
 * or unlocks the token from a cached or fresh server response. onScanningStarted makes the same
 * decision from the native token state and reuses a running background request held in
 * backgroundJobResult. BaltazarStorage keeps the last successful response, the time it arrived and
 * the time a response was last submitted to native code.
 */
package com.microblink.blinkcard.core.license

import android.content.Context
import android.webkit.URLUtil
import com.microblink.blinkcard.core.InvalidLicenseKeyException
import com.microblink.blinkcard.core.NativeLibraryLoader
import com.microblink.blinkcard.core.RemoteLicenseCheckException
import com.microblink.blinkcard.core.license.baltazar.BaltazarService
import com.microblink.blinkcard.core.license.baltazar.BaltazarService.Companion.BaltazarRequest
import com.microblink.blinkcard.core.license.baltazar.BaltazarService.Companion.BaltazarResponse
import com.microblink.blinkcard.core.license.baltazar.BaltazarStorage
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.utils.MbLog
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Failures leave through InvalidLicenseKeyException, RemoteLicenseCheckException or, for a bad
 * proxy URL, IllegalArgumentException.
 */
@Suppress("TooGenericExceptionThrown", "ThrowsCount")
internal class LicenseManager(
    private val applicationContext: Context,
    private val processingQueue: ExecutorCoroutineDispatcher
) {
    companion object {
        /**
         * Number of seconds remaining of the lease time left before the lease is fetched again.
         */
        const val LEASE_EXPIRES_SOON_THRESHOLD_SEC = 3 * 60 // 3 * 60 seconds is 3 minutes

        private const val TAG = "LicenseManager"
    }

    /**
     * Persists the last successful server response plus the response and submit timestamps that
     * haveNewerResponseThanLastSubmit compares.
     */
    private val baltazarStorage = BaltazarStorage(applicationContext)

    init {
        // Must run before any external function below is called, or those calls have no native
        // implementation to bind to.
        NativeLibraryLoader.ensureNativeLibraryLoaded()
    }

    /**
     * Stays unset until setAndVerifyLicense runs, and reading it earlier throws. Only
     * verifyLicenseToken checks isInitialized first.
     */
    lateinit var licenseToken: LicenseToken
        @Synchronized
        set
        @Synchronized
        get

    /**
     * Uses the native integer as an index into LicenseState.entries, so native code and the enum
     * order must agree.
     */
    private val licenseTokenState: LicenseState
        get() = LicenseState.entries[nativeGetLicenseTokenState()]

    /**
     * Holds the latest background refresh and is replaced each time one starts. onScanningStarted
     * awaits it only while it is still active.
     */
    private var backgroundJobResult: Deferred<Result<BaltazarResponse>?>? = null

    @Suppress("SwallowedException")
    private suspend fun doBaltazarRequest(canRetry: Boolean): BaltazarResponse {
        return try {
            val request = BaltazarRequest(
                licenseToken.product.name,
                licenseToken.buildVersion,
                licenseToken.licenseId,
                licenseToken.licensee,
                licenseToken.applicationIds,
                applicationContext.packageName
            )

            BaltazarService.baltazarCheckStatus(request)
        } catch (e: Throwable) {
            if (canRetry) {
                doBaltazarRequest(false)
            } else {
                throw e
            }
        }
    }

    /**
     * Sends at most two requests. A successful response is cached and submitted to native code. An
     * unsuccessful response or a network failure is retried once before a
     * RemoteLicenseCheckException.
     */
    private suspend fun doBaltazarRequestAndCheckResponse(canRetry: Boolean) {
        val baltazarResponse = runCatching {
            val request = BaltazarRequest(
                licenseToken.product.name,
                licenseToken.buildVersion,
                licenseToken.licenseId,
                licenseToken.licensee,
                licenseToken.applicationIds,
                applicationContext.packageName
            )

            BaltazarService.baltazarCheckStatus(request)
        }

        baltazarResponse.onSuccess { response ->
            if (response.isSuccess) {
                storeBaltazarResponseToCache(response)

                // The non-null assertion expects every successful response to carry its JSON body.
                unlockLicenseToken(response.jsonString!!)

                // An issue still present after submission costs one more full request. On the last
                // attempt it becomes an InvalidLicenseKeyException named after the issue.
                if (licenseToken.hasRecoverableIssue()) {
                    if (canRetry) {
                        doBaltazarRequestAndCheckResponse(false)
                    } else {
                        handleLicenseError(licenseToken.permissionInfo.issue!!.name)
                    }
                }
            } else if (canRetry) {
                doBaltazarRequestAndCheckResponse(false)
            } else {
                throw RemoteLicenseCheckException("Unable to do remote licence check.")
            }
        }

        // Runs only when the request itself threw. Exceptions raised inside onSuccess propagate
        // directly and are not handled here.
        baltazarResponse.onFailure {
            MbLog.e(TAG, "Baltazar request failed")
            if (canRetry) {
                doBaltazarRequestAndCheckResponse(false)
            } else {
                throw RemoteLicenseCheckException("Network error.")
            }
        }
    }

    /**
     * Starts in its own IO scope and does not suspend the caller. It only caches a successful
     * response and does not unlock the token. onScanningStarted later picks the result up from the
     * Deferred or from the cache.
     */
    private fun doBaltazarRequestInBackgroundAndStoreResponse() {
        backgroundJobResult = CoroutineScope(Dispatchers.IO).async {
            runCatching {
                doBaltazarRequest(true)
            }.also { result ->
                result.onSuccess {
                    storeBaltazarResponseToCache(it)
                }
                result.onFailure {
                    MbLog.e(TAG, "Baltazar background request fail")
                }
            }
        }
    }

    /**
     * Runs on processingQueue with the other native token calls, then rebuilds licenseToken from
     * the native pointer so the Kotlin copy reflects the submission.
     */
    private suspend fun unlockLicenseToken(permission: String) {
        withContext(processingQueue) {
            val serverPermissionError = nativeSubmitServerPermission(permission)
            val unixTimeSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

            // This submit time is what makes an already-applied cached response count as not newer
            // in haveNewerResponseThanLastSubmit.
            baltazarStorage.storeBaltazarServerSubmitTime(unixTimeSec)

            val issue = when {
                // -1 means native code accepted the permission, and any other code becomes the
                // token's issue.
                serverPermissionError != -1 -> LicenseToken.Issue.fromStatus(serverPermissionError)
                else -> null
            }

            val licenseTokenPointer = nativeGetLicenseTokenPointer()

            licenseToken = LicenseToken.fromNativeLicenseTokenPointer(licenseTokenPointer, issue)
        }
    }

    private fun isLicenseExpirySoon(): Boolean {
        return leaseTimeLeftSeconds() < LEASE_EXPIRES_SOON_THRESHOLD_SEC
    }

    /**
     * Uses a strict comparison. If the response was stored at 1000 and submitted at 1000, the
     * result is false. A background response stored at 1005 after that submit makes it true.
     */
    private suspend fun haveNewerResponseThanLastSubmit(): Boolean {
        val lastServerResponseTime = baltazarStorage.getLastServerResponseTime()
        val lastSubmitTime = baltazarStorage.getLastServerSubmitTime()

        return lastServerResponseTime > lastSubmitTime
    }

    /**
     * Always throws and never returns. A null message falls back to the generic text.
     */
    private fun handleLicenseError(error: String?) {
        throw InvalidLicenseKeyException(error ?: "Invalid license key exception")
    }

    private external fun nativeSubmitServerPermission(response: String): Int

    private external fun nativeInitializeReturnTokenPointer(
        context: Context,
        licenseKey: String?
    ): Long

    private external fun nativeInitializeWithLicenseeReturnTokenPointer(
        context: Context,
        licenseKey: String?,
        licensee: String
    ): Long

    private external fun nativeGetLicenseTokenState(): Int

    private external fun nativeGetLicenseTokenPointer(): Long

    /**
     * Treats leaseTimeLeft as an absolute Unix time in seconds. For example, 10000 minus a current
     * time of 9900 gives 100, which is below 180, so the lease counts as expiring soon. The result
     * is negative once that time has passed.
     */
    private fun leaseTimeLeftSeconds(): Long {
        val timeNowSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        return licenseToken.permissionInfo.leaseTimeLeft - timeNowSec
    }

    /**
     * Public blocking refresh on Dispatchers.IO. It throws the same exceptions as
     * doBaltazarRequestAndCheckResponse.
     */
    suspend fun refreshBaltazarToken() {
        withContext(Dispatchers.IO) {
            doBaltazarRequestAndCheckResponse(true)
        }
    }

    @Suppress("SwallowedException")
    private suspend fun storeBaltazarResponseToCache(response: BaltazarResponse) {
        // Unsuccessful responses are dropped, so the cache only ever holds a successful response.
        if (!response.isSuccess) {
            return
        }

        val timeNowSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        baltazarStorage.storeBaltazarServerResponseTime(timeNowSec)

        baltazarStorage.storeBaltazarResponse(response.jsonString!!)
    }

    suspend fun verifyLicenseToken() {
        if (!this::licenseToken.isInitialized)
            handleLicenseError("License unlock failed")

        // Decides from the Kotlin token's status, whereas onScanningStarted asks native code for
        // the current state.
        when (licenseToken.status.licenseState) {
            LicenseState.Invalid -> handleLicenseError(licenseToken.status.error)
            LicenseState.Valid -> {
                // A valid online token near expiry gets a background refresh, and verification
                // returns without waiting for it.
                if (licenseToken.isOnline && isLicenseExpirySoon()) {
                    doBaltazarRequestInBackgroundAndStoreResponse()
                }
            }

            LicenseState.RequiresServerPermission -> {
                val lastValidResponse = baltazarStorage.getLastServerResponse()
                // The cached response is submitted without checking whether it is newer than the
                // last submit.
                lastValidResponse?.let {
                    unlockLicenseToken(it)
                }

                // With no cache, or an issue left after the cached unlock, verification waits for
                // a fresh request.
                if (lastValidResponse == null || licenseToken.permissionInfo.issue != null) {
                    withContext(Dispatchers.IO) { doBaltazarRequestAndCheckResponse(true) }
                } else if (isLicenseExpirySoon()) {
                    doBaltazarRequestInBackgroundAndStoreResponse()
                }
            }
        }
    }

    suspend fun onScanningStarted() {
        // Reads the live native state, which can differ from the licenseToken status captured at
        // the last rebuild.
        val licenseState = licenseTokenState

        when (licenseState) {
            LicenseState.Invalid -> handleLicenseError(licenseToken.status.error)
            LicenseState.Valid -> {
                if (licenseToken.isOnline && isLicenseExpirySoon()) {
                    MbLog.i(TAG, "License expiry soon")

                    // Skips all work while a background refresh is still running, so at most one
                    // refresh is in flight from this path.
                    if (backgroundJobResult?.isActive != true) {
                        val cachedResponse = baltazarStorage.getLastServerResponse()

                        // A response cached by an earlier background job is applied first. A
                        // blocking request happens only if the token is no longer valid after
                        // that. Without a newer cache entry, a new background request starts.
                        if (haveNewerResponseThanLastSubmit() && cachedResponse != null) {
                            unlockLicenseToken(cachedResponse)
                            if (licenseToken.status.licenseState == LicenseState.Valid) {
                                if (isLicenseExpirySoon()) {
                                    doBaltazarRequestInBackgroundAndStoreResponse()
                                }
                            } else {
                                withContext(Dispatchers.IO) {
                                    doBaltazarRequestAndCheckResponse(true)
                                }
                            }
                        } else {
                            doBaltazarRequestInBackgroundAndStoreResponse()
                        }
                    }
                }
            }

            LicenseState.RequiresServerPermission -> {
                // Waits for the running refresh instead of issuing a second request. A finished
                // job is handled by the cache branch below, since it has already stored any
                // successful response.
                if (backgroundJobResult?.isActive == true) {
                    backgroundJobResult!!.await()?.also { result ->
                        if (result.isSuccess) {
                            val response = result.getOrThrow()

                            if (response.isSuccess) {
                                unlockLicenseToken(response.jsonString!!)
                            } else {
                                throw RemoteLicenseCheckException("Unable to do remote licence check.")
                            }

                            // an issue left after unlocking fails the remote check
                            licenseToken.permissionInfo.issue?.let {
                                throw RemoteLicenseCheckException(it.name)
                            }
                        }

                        // if request failed, throw exception
                        result.exceptionOrNull()?.let {
                            throw RemoteLicenseCheckException(it.message!!)
                        }
                    }
                } else {
                    val cachedResponse = baltazarStorage.getLastServerResponse()
                    if (cachedResponse != null) {
                        // A cache entry that is not newer than the last submit has already been
                        // applied and did not help, so the check fails here.
                        if (haveNewerResponseThanLastSubmit()) {
                            unlockLicenseToken(cachedResponse)
                        } else {
                            throw RemoteLicenseCheckException("Unable to do remote licence check.")
                        }

                        // After a successful unlock, a lease near expiry gets a background
                        // refresh. Any other state forces a blocking request.
                        if (licenseToken.status.licenseState == LicenseState.Valid) {
                            if (isLicenseExpirySoon()) {
                                doBaltazarRequestInBackgroundAndStoreResponse()
                            }
                        } else {
                            withContext(Dispatchers.IO) {
                                doBaltazarRequestAndCheckResponse(true)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets and verifies licensetoken
     *
     * @param context Context to be used
     * @param licenseKey License key
     * @param licensee Licensee key
     * @param microblinkProxyUrl Proxy URL used for remote license checks and pings.
     */
    suspend fun setAndVerifyLicense(
        context: Context?,
        licenseKey: String?,
        licensee: String?,
        microblinkProxyUrl: String?
    ) {
        // Runs on processingQueue so native initialization is ordered with the other native token
        // calls. A non-null licensee selects the licensee variant.
        withContext(processingQueue) {
            val nativeLicenseTokenPointer = licensee?.let {
                nativeInitializeWithLicenseeReturnTokenPointer(
                    applicationContext,
                    licenseKey,
                    licensee
                )
            } ?: nativeInitializeReturnTokenPointer(
                applicationContext,
                licenseKey
            )

            licenseToken = LicenseToken.fromNativeLicenseTokenPointer(nativeLicenseTokenPointer)

            if (microblinkProxyUrl != null) {
                // Fails when the license allows neither proxy kind, or when it has neither ping
                // nor online checks for a proxy to serve.
                if ((!(licenseToken.licenseRights.allowBaltazarProxy) && !licenseToken.licenseRights.allowPingProxy) ||
                    (!licenseToken.licenseRights.hasPing && !licenseToken.isOnline)
                ) {
                    handleLicenseError("Lumenpoint proxy URL is set but your license doesn't permit proxy usage. Check your license.")
                }

                try {
                    // Only checks that the string parses as a URL. Any parse exception becomes an
                    // IllegalArgumentException.
                    URL(microblinkProxyUrl)
                } catch (e: Exception) {
                    throw IllegalArgumentException("Failed to create URL instance for provided Lumenpoint proxy URL \"$microblinkProxyUrl\". Expected format: https://your-proxy.example or https://your-proxy.example/")
                }

                if (!URLUtil.isHttpsUrl(microblinkProxyUrl)) {
                    throw IllegalArgumentException("Proxy URL validation failed for \"$microblinkProxyUrl\": HTTPS protocol must be used. Expected format: https://your-proxy.example or https://your-proxy.example/")
                }

                // Each service gets the proxy only if its own right is granted, so one service can
                // use the proxy while the other does not.
                if (licenseToken.licenseRights.allowBaltazarProxy) {
                    BaltazarService.setBaltazarProxyUrl(microblinkProxyUrl)
                }
                if (licenseToken.licenseRights.allowPingProxy) {
                    PingManager.getInstance(context ?: applicationContext).setPingProxyUrl(microblinkProxyUrl)
                }
            }
        }
        // Runs after leaving processingQueue, in the caller's context, once licenseToken has been
        // set.
        verifyLicenseToken()
    }
}
