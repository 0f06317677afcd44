/*
 * Exercises the ping pipeline end to end. PingletTracker records pinglets into storage, and
 * PingManager sends them as envelopes to a local collector stub at its proxy URL. Failed sends
 * stay stored until retrySendPinglets delivers them, and PingRepository trims full storage and
 * splits failing batches. The manager singleton lives while SDK users are registered, and the
 * BlinkCardSdk send helpers are gated on an SDK instance. setUp drops any leftover manager, starts
 * the collector and empties storage; tearDown drops the manager again, stops the collector and
 * closes this test's storage handle.
 */
package com.microblink.blinkcard.core.ping

import android.content.Context
import com.microblink.blinkcard.core.BlinkCardSdk
import com.microblink.blinkcard.core.ping.config.PingRetrySendTriggerPoint
import com.microblink.blinkcard.core.ping.config.PingSendTriggerPoint
import com.microblink.blinkcard.core.ping.pinglets.PingletEnvelope
import com.microblink.blinkcard.core.ping.pinglets.SdkInitStart
import com.microblink.blinkcard.core.ping.util.PingletTracker
import com.microblink.blinkcard.core.utils.UserIdProvider
import com.microblink.blinkcard.core.utils.retrySendPingletsIfAllowed
import com.microblink.blinkcard.core.utils.sendPingletsIfAllowed
import com.microblink.blinkcard.core.utils.sendPingletsIfAllowedAsync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.LicenseServer
import stubs.servers.PingCollectorServer

@RunWith(RobolectricTestRunner::class)
class PingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val collector = PingCollectorServer()
    private lateinit var collectorUrl: String
    /**
     * A second handle on the storage the manager writes to, used to clear and inspect stored
     * envelopes.
     */
    private lateinit var storage: SQLitePingStorage

    @Before
    fun setUp() = runBlocking {
        // The manager outlives test classes; a fresh one uses this test's app and storage.
        dropPingManager()
        collectorUrl = collector.start()
        storage = SQLitePingStorage(context)
        // Removes envelopes left by earlier tests, so the counts asserted here start from zero.
        storage.deleteStoredEnvelopes(storage.getStoredEnvelopes())
    }

    @After
    fun tearDown() {
        dropPingManager()
        collector.stop()
        storage.close()
    }

    /**
     * Also leaves the count of SDK users at zero.
     */
    private fun dropPingManager() {
        // getInstance first makes sure a manager exists, so the loop always runs, and its
        // terminate calls bring the user count down until the manager is released.
        PingManager.getInstance(context)
        while (PingManager.getInstanceOrNull() != null) PingManager.registerSdkTerminate()
    }

    /**
     * Returns the shared manager with its sends pointed at url.
     */
    private fun manager(url: String) = PingManager.getInstance(context).apply { setPingProxyUrl(url) }

    @Test
    fun trackedPingletsReachCollectorAndLeaveStorage() = runBlocking {
        val manager = manager(collectorUrl)
        // The three tracked pinglets all go into one envelope, in tracking order; the third
        // argument of trackNonFatal becomes its sessionNumber.
        PingletTracker.SdkInit.trackSdkInitStart(context, SdkInitStart.Product.BLINKCARD, "user-1")
        PingletTracker.Error.trackNonFatal(context, IllegalStateException("boom"), 3)
        PingletTracker.Log.trackInfo(context, "hello")

        assertEquals(PingStatus.Success, manager.sendPingletsAsync().await())

        val envelope = collector.envelopes.single()
        // The envelope carries the context's id from UserIdProvider, not the "user-1" passed to
        // trackSdkInitStart, which appears only in that pinglet's data.
        assertEquals(UserIdProvider.getUserId(context), envelope["userId"]!!.jsonPrimitive.content)
        assertEquals(context.packageName, envelope["packageName"]!!.jsonPrimitive.content)
        val pinglets = envelope["pinglets"]!!.jsonArray.map { it.jsonObject }
        assertEquals(
            listOf("ping.sdk.init.start" to "1.1.0", "ping.error" to "1.0.0", "ping.log" to "1.0.0"),
            pinglets.map { it["schemaName"]!!.jsonPrimitive.content to it["schemaVersion"]!!.jsonPrimitive.content },
        )
        // Calls without a session number give 0.
        assertEquals(listOf(0, 3, 0), pinglets.map { it["sessionNumber"]!!.jsonPrimitive.int })
        assertTrue(pinglets.all { it["timestamp"]!!.jsonPrimitive.content.toLong() > 0 })
        val data = pinglets.map { it["data"].toString() }
        assertTrue(data[0], data[0].contains("\"product\":\"BlinkCard\"") && data[0].contains("\"userId\":\"user-1\""))
        assertTrue(data[1], data[1].contains("\"errorType\":\"NonFatal\",\"errorMessage\":\"boom\""))
        assertEquals("{\"logLevel\":\"Info\",\"logMessage\":\"hello\"}", data[2])
        // A successful send removes the sent envelope from storage.
        assertTrue(storage.getStoredEnvelopes().isEmpty())
    }

    @Test
    fun failedSendsStayStoredUntilRetryDeliversThem() = runBlocking {
        // Starts and at once stops a collector, giving a URL nothing listens on, so the send fails
        // to connect and reports NetworkError.
        val downUrl = PingCollectorServer().run { start().also { stop() } }
        val manager = manager(downUrl)
        PingletTracker.Log.trackWarning(context, "offline")
        assertEquals(PingStatus.NetworkError, manager.sendPingletsAsync().await())

        // A server that answers 404 at the ping path: the send fails with an HTTP status.
        val otherServer = LicenseServer()
        manager.setPingProxyUrl(otherServer.start())
        PingletTracker.Log.trackInfo(context, "refused", 2)
        // An HTTP error status gives Failure, which is kept apart from NetworkError.
        assertEquals(PingStatus.Failure, manager.sendPingletsAsync().await())
        otherServer.stop()
        // Each failed send left its envelope stored: one per send.
        assertEquals(2, storage.getStoredEnvelopes().size)

        manager.setPingProxyUrl("$collectorUrl/")
        val finished = CompletableDeferred<Unit>()
        // Retry reports completion only through the callback, so the test waits on a deferred
        // capped at ten seconds.
        manager.retrySendPinglets { finished.complete(Unit) }
        withTimeout(10_000) { finished.await() }

        val messages = collector.envelopes.map {
            it["pinglets"]!!.jsonArray.single().jsonObject["data"]!!.jsonObject["logMessage"]!!.jsonPrimitive.content
        }
        // The collector receives both stored envelopes, oldest first, each still holding its
        // single pinglet.
        assertEquals(listOf("offline", "refused"), messages)
        assertTrue(storage.getStoredEnvelopes().isEmpty())
    }

    @Test
    fun repositoryDropsOldestTenthWhenFullAndHalvesFailingBatches() = runBlocking {
        val sentSizes = mutableListOf<Int>()
        val service = object : PingService {
            // Batches over five envelopes fail, and so does any batch holding the "bad" one.
            private fun send(envelopes: List<PingletEnvelope>): PingStatus {
                // Records every batch size the repository sends, including single-envelope sends.
                sentSizes += envelopes.size
                val fails = envelopes.size > 5 || envelopes.any { it.id == "bad" }
                return if (fails) PingStatus.Failure else PingStatus.Success
            }
            override suspend fun sendEnvelope(envelope: PingletEnvelope) = send(listOf(envelope))
            override suspend fun sendEnvelopes(envelopes: List<PingletEnvelope>) = send(envelopes)
            override fun setPingServerUrl(url: String) = Unit
        }
        (1..20).forEach { storage.storeEnvelope(PingletEnvelope("{}", it.toLong(), if (it == 20) "bad" else "e$it")) }
        // Delegates everything to the real storage except getStorageStats, which reports one byte
        // over MAX_STORAGE_SIZE_BYTES so the repository treats storage as full.
        val fullStorage = object : PingStorage by storage {
            override suspend fun getStorageStats() = StorageStats(20, PingRepository.MAX_STORAGE_SIZE_BYTES + 1)
        }

        // With 20 stored envelopes, a tenth is 2, so e1 and e2 are dropped. The new envelope is
        // sent at once and is not stored, which leaves e3 to e19 and "bad".
        assertEquals(PingStatus.Success, PingRepository(fullStorage, service).sendEnvelopeRetryable(PingletEnvelope("{}", 100, "new")))
        assertEquals((3..19).map { "e$it" } + "bad", storage.getStoredEnvelopes().map { it.id })

        sentSizes.clear()
        assertEquals(PingStatus.Failure, PingRepository(storage, service).retrySendEnvelopes())
        // Reading the sizes: 18 and 10 fail for being over five. Batches of 5, 5, 5 and 2 succeed
        // and carry the 17 good envelopes. Batches of 8 and 3 and both 1s fail because they hold
        // "bad", so the overall result is Failure.
        assertEquals(listOf(18, 10, 5, 5, 8, 5, 3, 2, 1, 1), sentSizes)
        assertEquals(listOf("bad"), storage.getStoredEnvelopes().map { it.id })
    }

    @Test
    fun managerIsClosedWhenLastSdkUserLeaves() {
        PingManager.registerSdkInitAndInitialize(context)
        val manager = PingManager.getInstanceOrNull()
        PingManager.registerSdkInitAndInitialize(context)
        PingManager.registerSdkTerminate()
        // A terminate while another user is still registered keeps the same instance.
        assertSame(manager, PingManager.getInstance(context))
        PingManager.registerSdkTerminate()
        assertNull(PingManager.getInstanceOrNull())
    }

    @Test
    fun sendingIsGatedWithoutLicensedSdk() = runBlocking {
        // Precondition: no SDK instance exists, which is what the helpers below check.
        assertNull(BlinkCardSdk.sdkInstance)
        val manager = manager(collectorUrl)
        PingletTracker.Log.trackInfo(context, "gated")

        // Without an instance the helpers send nothing: the async one returns null, and the retry
        // one still invokes its callback so a caller waiting on it finishes.
        BlinkCardSdk.sendPingletsIfAllowed(PingSendTriggerPoint.SdkInitFinish)
        assertNull(BlinkCardSdk.sendPingletsIfAllowedAsync(PingSendTriggerPoint.UnrecoverableCrash))
        var finished = false
        BlinkCardSdk.retrySendPingletsIfAllowed(PingRetrySendTriggerPoint.SdkInitialization) { finished = true }
        assertTrue(finished)

        // The gate left the queue alone: a direct send still carries the pinglet, and a send of
        // the then empty queue posts nothing.
        assertEquals(PingStatus.Success, manager.sendPingletsAsync().await())
        // A send with nothing queued still reports Success and posts no envelope.
        assertEquals(PingStatus.Success, manager.sendPingletsAsync().await())
        assertTrue(collector.envelopes.single().toString().contains("\"logMessage\":\"gated\""))
    }
}
