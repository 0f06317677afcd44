package com.microblink.blinkcard.core.ping

import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [PingService] that posts envelopes to the ping server as JSON over HTTP.
 *
 * One envelope is posted as its stored JSON, several as a JSON array of those.
 */
internal class HttpPingService : PingService {
    companion object {
        private const val PING_SERVER_URL_ENDPOINT = "api/v1/envelopes"
        private const val DEFAULT_PING_SERVER_URL = "https://ping.example/"

        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Connecting may take up to 10 s, while reading and writing each time out after 5 s.
         */
        private val pingOkHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10_000, TimeUnit.MILLISECONDS)
            .readTimeout(5_000, TimeUnit.MILLISECONDS)
            .writeTimeout(5_000, TimeUnit.MILLISECONDS)
            .build()

        private fun endpointUrl(baseUrl: String): String = when (baseUrl.endsWith("/")) {
            true -> "$baseUrl$PING_SERVER_URL_ENDPOINT"
            else -> "$baseUrl/$PING_SERVER_URL_ENDPOINT"
        }
    }

    /**
     * Read each time a request is built, so a URL set later applies only to later sends.
     */
    @Volatile
    private var pingServerUrl = endpointUrl(DEFAULT_PING_SERVER_URL)

    override suspend fun sendEnvelope(envelope: PingletEnvelope): PingStatus =
        post(envelope.envelopeJson)

    override suspend fun sendEnvelopes(envelopes: List<PingletEnvelope>): PingStatus =
        post(envelopes.joinToString(separator = ",", prefix = "[", postfix = "]") { it.envelopeJson })

    /**
     * Sets the ping server URL.
     *
     * The input URL must specify only the domain part of the URL.
     * The path [PING_SERVER_URL_ENDPOINT] is always appended to it.
     */
    override fun setPingServerUrl(url: String) {
        // A trailing slash is not doubled: "host" and "host/" both become "host/api/v1/envelopes".
        pingServerUrl = endpointUrl(url)
    }

    /**
     * Any 2xx status is [PingStatus.Success], any other status [PingStatus.Failure], and an I/O
     * error (no connection, timeout) [PingStatus.NetworkError].
     */
    private suspend fun post(json: String): PingStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(pingServerUrl)
            .post(json.toRequestBody(MEDIA_TYPE_JSON))
            .build()
        try {
            pingOkHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) PingStatus.Success else PingStatus.Failure
            }
        } catch (_: IOException) {
            PingStatus.NetworkError
        }
    }
}
