package com.microblink.blinkcard.core.ping

import android.content.Context
import com.microblink.blinkcard.core.ping.pinglets.Pinglet
import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope
import com.microblink.blinkcard.core.utils.UserIdProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Queues pinglets in memory and sends them, packed into one envelope per send, through a
 * [PingRepository] that keeps each envelope in SQLite until the ping server has accepted it.
 *
 * There is one instance per process. It is created by [getInstance] (or
 * [registerSdkInitAndInitialize]) and closed by [registerSdkTerminate] once the last SDK user
 * has left.
 */
internal class PingManager private constructor(context: Context) {
    private val applicationContext = context.applicationContext

    private val pingRepository = PingRepository(
        SQLitePingStorage(applicationContext),
        HttpPingService(),
    )

    private val scopeJob = SupervisorJob()
    private val scope = CoroutineScope(scopeJob + Dispatchers.IO)

    /**
     * Pinglets added since the last send, in the order they were added.
     */
    private val queuedPinglets = mutableListOf<QueuedPinglet>()

    /**
     * Adds [pinglet] to the queue; it is sent with the next [sendPinglets] or [sendPingletsAsync].
     *
     * @param sessionNumber Number of the scanning session the pinglet belongs to (0 for the SDK).
     */
    fun add(pinglet: Pinglet, sessionNumber: Int): AddPingletStatus {
        val queued = QueuedPinglet(
            schemaName = pinglet.schemaName,
            schemaVersion = pinglet.schemaVersion,
            sessionNumber = sessionNumber,
            timestamp = System.currentTimeMillis(),
            data = pingletJson.encodeToJsonElement(Pinglet.serializer(), pinglet),
        )
        synchronized(queuedPinglets) {
            queuedPinglets.add(queued)
        }
        return AddPingletStatus.Success
    }

    /**
     * Sends all queued pinglets in one envelope without waiting for the result.
     */
    fun sendPinglets() {
        val pinglets = takeQueuedPinglets()
        scope.launch { send(pinglets) }
    }

    /**
     * Sends all queued pinglets in one envelope. The queue is emptied at once; the returned
     * [Deferred] completes with the status of the send ([PingStatus.Success] when there was
     * nothing to send).
     */
    fun sendPingletsAsync(): Deferred<PingStatus> {
        val pinglets = takeQueuedPinglets()
        return scope.async { send(pinglets) }
    }

    /**
     * Sends the envelopes that earlier sends left in storage, then calls [actionOnFinish]
     * whatever the outcome.
     */
    fun retrySendPinglets(actionOnFinish: (() -> Unit)?) {
        scope.launch {
            try {
                pingRepository.retrySendEnvelopes()
            } finally {
                actionOnFinish?.invoke()
            }
        }
    }

    /**
     * Points the sends at [url] (the domain part only; the endpoint path is appended).
     */
    fun setPingProxyUrl(url: String) {
        pingRepository.setPingProxyUrl(url)
    }

    private fun takeQueuedPinglets(): List<QueuedPinglet> = synchronized(queuedPinglets) {
        queuedPinglets.toList().also { queuedPinglets.clear() }
    }

    private suspend fun send(pinglets: List<QueuedPinglet>): PingStatus {
        if (pinglets.isEmpty()) return PingStatus.Success
        return try {
            val content = EnvelopeContent(
                userId = UserIdProvider.getUserId(applicationContext),
                packageName = applicationContext.packageName,
                pinglets = pinglets,
            )
            pingRepository.sendEnvelopeRetryable(
                PingletEnvelope(envelopeJson = Json.encodeToString(EnvelopeContent.serializer(), content))
            )
        } catch (_: Exception) {
            // Reached only when the user id can't be read; the pinglets are dropped.
            PingStatus.Failure
        }
    }

    /**
     * Sends already started are let finish before the storage is closed.
     */
    private fun close() {
        val running = scopeJob.children.toList()
        scope.launch {
            running.joinAll()
            pingRepository.close()
        }
    }

    @Serializable
    private data class QueuedPinglet(
        val schemaName: String,
        val schemaVersion: String,
        val sessionNumber: Int,
        val timestamp: Long,
        val data: JsonElement,
    )

    /**
     * The JSON of one envelope, as it is stored and sent.
     */
    @Serializable
    private data class EnvelopeContent(
        val userId: String,
        val packageName: String,
        val pinglets: List<QueuedPinglet>,
    )

    companion object {
        /**
         * The envelope names each pinglet's schema, so the pinglet's own JSON carries no type
         * discriminator.
         */
        @OptIn(ExperimentalSerializationApi::class)
        private val pingletJson = Json { classDiscriminatorMode = ClassDiscriminatorMode.NONE }

        @Volatile
        private var instance: PingManager? = null

        /**
         * Number of SDK initializations not yet matched by [registerSdkTerminate].
         */
        private var sdkUsers = 0

        /**
         * Returns the instance, creating it when there is none.
         */
        @Synchronized
        fun getInstance(context: Context): PingManager =
            instance ?: PingManager(context).also { instance = it }

        fun getInstanceOrNull(): PingManager? = instance

        /**
         * Counts one more SDK user and makes sure the instance exists.
         */
        @Synchronized
        fun registerSdkInitAndInitialize(context: Context) {
            sdkUsers++
            getInstance(context)
        }

        /**
         * Counts one SDK user less; when none is left the instance is closed and dropped, and
         * pinglets still queued in it are lost.
         */
        @Synchronized
        fun registerSdkTerminate() {
            sdkUsers = (sdkUsers - 1).coerceAtLeast(0)
            if (sdkUsers == 0) {
                instance?.close()
                instance = null
            }
        }
    }
}
