/*
 * Sends a license-usage status check to a remote server and returns the HTTP status and the JSON
 * body. A BaltazarRequest is serialized with kotlinx Json and posted through one shared
 * OkHttpClient on the IO dispatcher. The target URL is mutable companion state that
 * setBaltazarProxyUrl replaces, and each check reads it when it builds its request, so the URL
 * must be set before a check to redirect that check. Responses outside the 2xx range, or responses
 * with no body, raise RemoteLicenseCheckException instead of returning.
 */
package com.microblink.blinkcard.core.license.baltazar

import com.microblink.blinkcard.core.RemoteLicenseCheckException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Baltazar service.
 * Communicates with Baltazar server REST API.
 */
internal class BaltazarService {
    companion object {
        @Serializable
        data class BaltazarResponse(val httpStatus: Int, val jsonString: String?) {
            /**
             * This is stricter than OkHttp's isSuccessful, which accepts any 2xx code: a 204
             * passes the check in baltazarCheckStatus but gives false here.
             */
            val isSuccess: Boolean
                get() = httpStatus == HTTP_SUCCESS && jsonString != null
        }

        @Serializable
        data class BaltazarRequest(
            val sdkName: String,
            val sdkVersion: String,
            val licenseId: String,
            val licensee: String,
            val applicationIds: Array<String>,
            val packageName: String
        ) {
            val platform: String = "ANDROID"

            /**
             * Overridden because the generated data-class toString would print the array's
             * identity rather than its elements, for example ids "a" and "b" appear as [a, b].
             */
            override fun toString(): String {
                return StringBuilder().also {
                    it.append("Request{")
                        .append("sdkVersion='").append(sdkVersion).append("', ")
                        .append("sdkName='").append(sdkName).append("', ")
                        .append("licenceId='").append(licenseId).append("', ")
                        .append("licensee='").append(licensee).append("', ")
                        .append("applicationIds='")
                        .append(applicationIds.joinToString(prefix = "[", postfix = "]"))
                        .append("', ")
                        .append("packageName='").append(packageName).append("', ")
                        .append("platform='").append(platform).append("'")
                        .append('}')
                }.toString()
            }
        }

        private const val HTTP_SUCCESS = 200
        private const val BALTAZAR_SERVER_URL_ENDPOINT = "api/v2/status/check"
        /**
         * Read at request-build time in baltazarCheckStatus; overwritten by setBaltazarProxyUrl.
         */
        private var baltazarServerUrl = "https://license-server.example/${BALTAZAR_SERVER_URL_ENDPOINT}"

        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Connect waits up to 10 s; read and write each wait up to 5 s.
         */
        val baltazarOkHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10_000, TimeUnit.MILLISECONDS)
            .readTimeout(5_000, TimeUnit.MILLISECONDS)
            .writeTimeout(5_000, TimeUnit.MILLISECONDS)
            .build()

        /**
         * Method that communicates with Baltazar server REST API to check status of current usage.
         *
         * @return Response instance.
         * @exception RemoteLicenseCheckException is thrown when the response is not successful or has no body.
         */
        suspend fun baltazarCheckStatus(request: BaltazarRequest): BaltazarResponse {
            val httpRequest = Request.Builder()
                .url(baltazarServerUrl)
                .post(Json.encodeToString(request).toRequestBody(MEDIA_TYPE_JSON))
                .build()

            // execute() blocks the thread, so the call runs on the IO dispatcher and not on the
            // caller's dispatcher.
            return withContext(Dispatchers.IO) {
                // use closes the response, and its body, on both the normal path and the throwing
                // path.
                baltazarOkHttpClient.newCall(httpRequest).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        throw RemoteLicenseCheckException("Unable to do remote licence check.")
                    }

                    // The body is read in full here, while the response is still open.
                    BaltazarResponse(response.code, body.string())
                }
            }
        }

        /**
         * Sets the Baltazar proxy URL.
         *
         * The input URL must specify only the domain part of the URL.
         * The path [BALTAZAR_SERVER_URL_ENDPOINT] is always appended to it.
         */
        fun setBaltazarProxyUrl(proxyUrl: String) {
            baltazarServerUrl = when (proxyUrl.endsWith("/")) {
                true -> "$proxyUrl$BALTAZAR_SERVER_URL_ENDPOINT"
                else -> "$proxyUrl/$BALTAZAR_SERVER_URL_ENDPOINT"
            }
        }
    }
}
