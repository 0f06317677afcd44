/*
 * Checks license handling when every key is refused. setAndVerifyLicense throws
 * InvalidLicenseKeyException and leaves an Invalid token with no rights, and a proxy URL gets its
 * own refusal message. A lease refresh against the local LicenseServer stub makes two status
 * checks before throwing RemoteLicenseCheckException, and BaltazarStorage keeps its values across
 * instances. The refusal helper returns each expected failure so it can be inspected, and
 * licenseToken is read after a verification call to see the state that call left.
 */
package com.microblink.blinkcard.core.license

import com.microblink.blinkcard.core.InvalidLicenseKeyException
import com.microblink.blinkcard.core.MbProduct
import com.microblink.blinkcard.core.RemoteLicenseCheckException
import com.microblink.blinkcard.core.license.baltazar.BaltazarService
import com.microblink.blinkcard.core.license.baltazar.BaltazarService.Companion.BaltazarResponse
import com.microblink.blinkcard.core.license.baltazar.BaltazarStorage
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.LicenseServer

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single-thread dispatcher for the manager's processing work; it owns a thread, so tearDown
     * closes it.
     */
    private val processingQueue = newSingleThreadContext("ProcessingQueue")
    private val licenseManager = LicenseManager(context, processingQueue)

    @After
    fun tearDown() {
        processingQueue.close()
    }

    /**
     * Runs the block to completion on the test thread and returns what it threw. The !! fails the
     * test with a NullPointerException when the block returns normally, so every use also asserts
     * that a failure happened.
     */
    private fun refusal(block: suspend () -> Unit): Throwable =
        runBlocking { runCatching { block() }.exceptionOrNull()!! }

    @Test
    fun everyKeyIsRefusedWithTheEngineErrorText() {
        val error = refusal { licenseManager.setAndVerifyLicense(context, "any-key", "Some Licensee", null) }

        assertTrue(error is InvalidLicenseKeyException)
        val token = licenseManager.licenseToken
        // The exception carries the token's status error text unchanged.
        assertEquals(token.status.error, error.message)
        assertTrue(error.message!!.contains("refused"))
        assertEquals(LicenseState.Invalid, token.status.licenseState)
        assertEquals(MbProduct.BlinkCard, token.product)
        assertEquals("Some Licensee", token.licensee)
        // A refused key yields an empty token: no application ids, locked, zero lease time, no
        // lease end, offline, and all nine rights false.
        assertEquals(0, token.applicationIds.size)
        assertFalse(token.permissionInfo.isUnlocked)
        assertEquals(0L, token.permissionInfo.leaseTimeLeft)
        assertNull(token.permissionInfo.leaseValidUntil)
        assertFalse(token.isOnline)
        assertEquals(LicenseToken.LicenseRights(false, false, false, false, false, false, false, false, false), token.licenseRights)

        // Without a licensee and without a key.
        assertTrue(refusal { licenseManager.setAndVerifyLicense(context, null, null, null) } is InvalidLicenseKeyException)
        // A null licensee is kept as an empty string, not null.
        assertEquals("", licenseManager.licenseToken.licensee)
    }

    @Test
    fun proxyUrlIsRefusedWithoutProxyRights() {
        val error = refusal { licenseManager.setAndVerifyLicense(context, "any-key", null, "https://proxy.example") }

        assertTrue(error is InvalidLicenseKeyException)
        assertEquals(
            "Lumenpoint proxy URL is set but your license doesn't permit proxy usage. Check your license.",
            error.message
        )
    }

    @Test
    fun leaseRefreshTriesTwiceThenFails() {
        val server = LicenseServer()
        val url = server.start()
        try {
            // Verification is expected to fail here; only the refresh calls below are checked.
            refusal { licenseManager.setAndVerifyLicense(context, "any-key", null, null) }

            // The endpoint is joined to the proxy URL with or without its trailing slash.
            BaltazarService.setBaltazarProxyUrl(url)
            assertTrue(refusal { licenseManager.refreshBaltazarToken() } is RemoteLicenseCheckException)
            // Each refresh reaches the stub twice, so the call tries once more before giving up.
            assertEquals(2, server.statusChecks.get())
            BaltazarService.setBaltazarProxyUrl("$url/")
            assertTrue(refusal { licenseManager.refreshBaltazarToken() } is RemoteLicenseCheckException)
            // The counter is cumulative: two from the first refresh plus two from this one.
            assertEquals(4, server.statusChecks.get())
        } finally {
            // The proxy URL is global state in BaltazarService, so it is set back to a fixed
            // address before the stub stops, keeping later tests off the stopped server.
            BaltazarService.setBaltazarProxyUrl("https://license-server.example")
            server.stop()
        }
    }

    @Test
    fun baltazarStorageKeepsWhatIsStored() = runBlocking {
        val storage = BaltazarStorage(context)
        assertNull(storage.getLastServerResponse())
        assertEquals(0L, storage.getLastServerResponseTime())
        assertEquals(0L, storage.getLastServerSubmitTime())

        storage.storeBaltazarResponse("{\"lease\":1}")
        storage.storeBaltazarServerResponseTime(1_700_000_000L)
        storage.storeBaltazarServerSubmitTime(1_700_000_100L)

        // A new instance on the same context reads the values back, so they are kept outside the
        // object.
        val restarted = BaltazarStorage(context)
        assertEquals("{\"lease\":1}", restarted.getLastServerResponse())
        assertEquals(1_700_000_000L, restarted.getLastServerResponseTime())
        assertEquals(1_700_000_100L, restarted.getLastServerSubmitTime())
    }

    @Test
    fun issueAndResponseRules() {
        // fromStatus maps fixed integer codes to Issue values; these three codes are pinned.
        assertEquals(LicenseToken.Issue.RemoteLock, LicenseToken.Issue.fromStatus(0))
        assertEquals(LicenseToken.Issue.DetectedSkewedClock, LicenseToken.Issue.fromStatus(5))
        assertEquals(LicenseToken.Issue.PayloadCorrupted, LicenseToken.Issue.fromStatus(6))

        // A failed verification still leaves a token to copy from.
        refusal { licenseManager.setAndVerifyLicense(context, "any-key", null, null) }
        val token = licenseManager.licenseToken
        // Copies the token with only permissionInfo.issue changed, so each check below varies just
        // the issue.
        fun withIssue(issue: LicenseToken.Issue?) =
            token.copy(permissionInfo = token.permissionInfo.copy(issue = issue))
        assertFalse(withIssue(null).hasRecoverableIssue())
        assertFalse(withIssue(LicenseToken.Issue.RemoteLock).hasRecoverableIssue())
        assertTrue(withIssue(LicenseToken.Issue.PermissionExpired).hasRecoverableIssue())

        // isSuccess needs both status 200 and a body: a 204 with a body and a 200 with a null body
        // both fail.
        assertTrue(BaltazarResponse(200, "{}").isSuccess)
        assertFalse(BaltazarResponse(204, "{}").isSuccess)
        assertFalse(BaltazarResponse(200, null).isSuccess)
    }
}
