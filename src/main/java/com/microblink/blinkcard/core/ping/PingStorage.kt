package com.microblink.blinkcard.core.ping

import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope

/**
 * Interface for storing PingletEnvelopes locally on the device.
 * This is used to persist data before sending it to the ping server.
 */
internal interface PingStorage {
    /**
     * Stores a PingletEnvelope to local storage.
     * @param envelope The envelope to store.
     */
    suspend fun storeEnvelope(envelope: PingletEnvelope)

    /**
     * Retrieves all stored PingletEnvelopes from local storage.
     * @return A list of all stored PingletEnvelopes.
     */
    suspend fun getStoredEnvelopes(): List<PingletEnvelope>

    /**
     * Deletes the provided list of PingletEnvelopes from local storage.
     * @param envelopesToDelete The envelopes to be removed from storage.
     */
    suspend fun deleteStoredEnvelopes(envelopesToDelete: List<PingletEnvelope>)

    /**
     * Retrieves the storage size of stored data in bytes.
     * This is used to monitor the storage usage.
     *
     * @return The storage stats.
     */
    suspend fun getStorageStats(): StorageStats

    /**
     * Closes the storage and releases any resources it may hold.
     */
    fun close()
}
