/*
 * Sends one ping envelope or a list of them to a server whose URL can be set, returning a
 * PingStatus per call.
 */
package com.microblink.blinkcard.core.ping

import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope

internal interface PingService {
    suspend fun sendEnvelope(envelope: PingletEnvelope): PingStatus
    suspend fun sendEnvelopes(envelopes: List<PingletEnvelope>): PingStatus
    fun setPingServerUrl(url: String)
}
