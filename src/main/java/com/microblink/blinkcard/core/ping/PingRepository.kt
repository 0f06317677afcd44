package com.microblink.blinkcard.core.ping

import com.microblink.blinkcard.core.ping.config.PingParameters
import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PingRepository(
    private val pingStorage: PingStorage,
    private val pingService: PingService
) {
    companion object {
        const val BATCH_SIZE: Int = 20
        const val MAX_STORAGE_SIZE_BYTES: Long = 50 * 1024 * 1024 // 50 MB
    }

    /**
     * Used as a concurrent set of envelope ids currently being sent; the value is always true.
     */
    private val envelopesBeingSent = ConcurrentHashMap<String, Boolean>()

    /**
     * Checks storage usage and deletes the 10% oldest envelope if storage exceeds [MAX_STORAGE_SIZE_BYTES]
     */
    private suspend fun checkStorageAndCleanup() {
        val stats = pingStorage.getStorageStats()

        if (stats.totalSizeBytes > MAX_STORAGE_SIZE_BYTES) {
            // Sorting by timestamp makes the take below drop the oldest envelopes first.
            val allEnvelopes = pingStorage.getStoredEnvelopes().sortedBy { it.timestamp }
            // Integer division drops the fraction, so 25 envelopes delete 2, and fewer than 10
            // would give 0, raised to 1 so cleanup always removes something.
            val envelopesToDelete = (allEnvelopes.size * PingParameters.ENVELOPES_PERCENTAGE_TO_DELETE / 100).coerceAtLeast(1)
            pingStorage.deleteStoredEnvelopes(allEnvelopes.take(envelopesToDelete))
        }
    }

    /**
     * Attempts to send the given list of envelopes in batches and removes successfully send envelopes from storage
     *
     * @param envelopes List of envelopes to send.
     * @param batchSize Size of batch to send. Initial size is [BATCH_SIZE].
     * @return Status of sending.
     */
    private suspend fun sendEnvelopesInBatches(
        envelopes: List<PingletEnvelope>,
        batchSize: Int
    ): PingStatus {
        if (batchSize <= 0) {
            return PingStatus.Failure
        }

        var finalStatus = PingStatus.Success

        val batches = envelopes.chunked(batchSize)

        for (batch in batches) {
            val uniqueBatch = batch.filter {
                // putIfAbsent claims each id atomically, so envelopes another caller is already
                // sending are skipped here rather than sent twice.
                envelopesBeingSent.putIfAbsent(it.id, true) == null
            }

            if (uniqueBatch.isEmpty()) {
                continue
            }

            val result = if (uniqueBatch.size == 1) {
                pingService.sendEnvelope(uniqueBatch.first())
            } else {
                pingService.sendEnvelopes(uniqueBatch)
            }

            // Claims are released before the retry below, otherwise the recursive call would
            // filter out every envelope and report Success.
            uniqueBatch.forEach { envelopesBeingSent.remove(it.id) }

            // Update the existing finalStatus if result is something other than Success
            if (result != PingStatus.Success) {
                if (batchSize <= 1) {
                    // If batch size is 1 and it fails, we give up on this batch
                    finalStatus = result
                } else {
                    // If the batch fails we try half the previous batch
                    val retryResult = sendEnvelopesInBatches(uniqueBatch, batchSize / 2)
                    if (retryResult != PingStatus.Success) {
                        // A later failure overwrites an earlier one; the method returns the last
                        // non-Success status.
                        finalStatus = retryResult
                    }
                }
            } else {
                //If data is sent we delete batch from storage
                pingStorage.deleteStoredEnvelopes(uniqueBatch)
            }
        }
        return finalStatus
    }


    /**
     * Attempts to send an envelope and stores it for retry if the send fails.
     * If the send is successful, the envelope is deleted from storage.
     *
     * @param envelope The envelope to send.
     * @return The status of the send operation.
     */
    suspend fun sendEnvelopeRetryable(envelope: PingletEnvelope): PingStatus =
        withContext(Dispatchers.IO) {
            try {
                checkStorageAndCleanup()
                // Stored before sending so a failed or interrupted send leaves a copy for
                // retrySendEnvelopes.
                pingStorage.storeEnvelope(envelope)

                // Another caller already holds this id, so sending is left to it and Success is
                // reported.
                if (envelopesBeingSent.putIfAbsent(envelope.id, true) != null) {
                    return@withContext PingStatus.Success
                }

                val status = pingService.sendEnvelope(envelope)
                if (status == PingStatus.Success) {
                    pingStorage.deleteStoredEnvelopes(listOf(envelope))
                }
                envelopesBeingSent.remove(envelope.id)
                status
            } catch (_: Exception) {
                envelopesBeingSent.remove(envelope.id)
                PingStatus.Failure
            }
        }

    /**
     * Retrieves all stored envelopes from local storage.
     * If successful, it deletes the envelopes from storage.
     */
    suspend fun retrySendEnvelopes(): PingStatus = withContext(Dispatchers.IO) {
        try {
            val storedEnvelopes = pingStorage.getStoredEnvelopes()
            if (storedEnvelopes.isEmpty()) {
                return@withContext PingStatus.Success
            }
            // Envelopes still held by a concurrent send are left for that send.
            val unsentEnvelopes = storedEnvelopes.filter { !envelopesBeingSent.containsKey(it.id) }
            if (unsentEnvelopes.isEmpty()) {
                return@withContext PingStatus.Success
            }
            return@withContext sendEnvelopesInBatches(unsentEnvelopes, BATCH_SIZE)
        } catch (_: Exception) {
            return@withContext PingStatus.Failure
        }
    }

    /**
     * Sets the base URL used by the underlying [PingService] for ping operations.
     *
     * @param url The ping server base URL.
     */
    internal fun setPingProxyUrl(url: String) {
        pingService.setPingServerUrl(url)
    }

    internal fun close() {
        pingStorage.close()
        // Dropping all claims lets those ids be sent again.
        envelopesBeingSent.clear()
    }
}
