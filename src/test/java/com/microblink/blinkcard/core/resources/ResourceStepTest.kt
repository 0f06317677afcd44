/*
 * Tests the resource step of SDK initialization. With downloading on, the files listed in
 * ResourceManifest are fetched from a local file server into a local folder and checked against
 * the manifest hashes. With downloading off, the bundled assets are checked instead. Every path
 * here is expected to fail, with a message listing each manifest file's expected and actual hash,
 * and to leave no SDK instance and no network callback. The last test checks ResourceChecker's
 * results and ErrorDescriber's message format directly.
 */
package com.microblink.blinkcard.core.resources

import android.net.ConnectivityManager
import com.microblink.blinkcard.core.BlinkCardSdk
import com.microblink.blinkcard.core.BlinkCardSdkSettings
import com.microblink.blinkcard.core.CorruptedAssetsException
import com.microblink.blinkcard.core.ErrorDescriber
import com.microblink.blinkcard.core.ResourceDownloadException
import com.microblink.blinkcard.core.utils.localFilesPath
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.ResourceFileServer

@RunWith(RobolectricTestRunner::class)
class ResourceStepTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Names in manifest order; the tests index up to names[2], so the manifest needs at least
     * three entries.
     */
    private val names = ResourceManifest.resources.keys.toList()

    /**
     * Runs initialization, asserts that the failure left nothing behind, and returns the failure;
     * the !! fails the test if initialization succeeds.
     */
    private fun initialize(settings: BlinkCardSdkSettings): Throwable {
        val result = runBlocking { BlinkCardSdk.initializeSdk(context, settings) }
        assertNull(BlinkCardSdk.sdkInstance)
        // The failed instance leaves no network callback behind.
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        return result.exceptionOrNull()!!
    }

    /**
     * Lowercase hex of SHA-256, two digits per byte, the same form the error messages use.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun assertListsEveryManifestFile(error: Throwable) {
        ResourceManifest.resources.forEach { (name, hash) ->
            assertTrue(error.message!!.contains("$name expected hash is '$hash'"))
        }
    }

    @Test
    fun downloadFetchesServedFilesAndRefusesTheirHashes() {
        val served = Files.createTempDirectory("served").toFile()
        // Only the first two manifest files are served, so the third is never written.
        File(served, names[0]).writeText("first model")
        File(served, names[1]).writeText("second model")
        val server = ResourceFileServer()
        val url = server.start(served)
        val settings = BlinkCardSdkSettings(
            licenseKey = "any-key",
            resourceDownloadUrl = url,
            resourceLocalFolder = "download-test",
        )
        try {
            // The base URL works with or without a trailing "/".
            for ((baseUrl, localFolder) in listOf(url to "download-test", "$url/" to "download-slash-test")) {
                val error = initialize(settings.copy(resourceDownloadUrl = baseUrl, resourceLocalFolder = localFolder))

                assertTrue(error is ResourceDownloadException)
                assertListsEveryManifestFile(error)
                // The reported actual hashes are those of the served contents: the files arrived
                // whole but do not match the manifest.
                assertTrue(error.message!!.contains("but actual is '${sha256Hex("first model")}'"))
                assertTrue(error.message!!.contains("but actual is '${sha256Hex("second model")}'"))
                val folder = File(context.localFilesPath(localFolder))
                assertEquals("first model", File(folder, names[0]).readText())
                assertEquals("second model", File(folder, names[1]).readText())
                assertTrue(!File(folder, names[2]).exists())
            }
        } finally {
            server.stop()
        }

        // A server that is not running gives the same failure.
        val error = initialize(settings)
        assertTrue(error is ResourceDownloadException)
        assertListsEveryManifestFile(error)
    }

    @Test
    fun assetCheckRefusesMissingAssets() {
        // With downloadResources off, the bundled assets are checked, and the test build lacks
        // them.
        val error = initialize(BlinkCardSdkSettings(licenseKey = "any-key", downloadResources = false))

        assertTrue(error is CorruptedAssetsException)
        assertListsEveryManifestFile(error)
    }

    @Test
    fun hashRuleAndErrorMessage() {
        val folder = File(context.localFilesPath("hash-test")).apply { mkdirs() }
        File(folder, names[0]).writeText("abc")

        val results = ResourceChecker.checkCachedResources(context, "hash-test")

        val sha256OfAbc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // A result holds the name, the manifest hash and the SHA-256 of the file's bytes.
        assertEquals(ResourceCheckResult(names[0], ResourceManifest.resources[names[0]]!!, sha256OfAbc), results[0])
        assertEquals(names.size, results.size)
        // One result per manifest entry, in manifest order; missing files get an empty actual
        // hash.
        assertTrue(results.drop(1).all { it.actualHash == "" })

        // One line per result, each ending in a newline, so an empty list gives an empty string.
        assertEquals(
            "a.bin expected hash is 'x', but actual is 'y'\nb.bin expected hash is 'z', but actual is ''\n",
            ErrorDescriber.describeCorruptedAssets(
                listOf(ResourceCheckResult("a.bin", "x", "y"), ResourceCheckResult("b.bin", "z", ""))
            )
        )
        assertEquals("", ErrorDescriber.describeCorruptedAssets(emptyList()))
    }
}
