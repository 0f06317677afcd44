// Example of an app using the library, run in Robolectric as the app's process. It is no test
// (it asserts nothing) and the default test run leaves it out; README.md gives its command.
package com.microblink.blinkcard.example

import android.graphics.Bitmap
import android.graphics.Color
import com.microblink.blinkcard.core.BlinkCardSdk
import com.microblink.blinkcard.core.BlinkCardSdkSettings
import com.microblink.blinkcard.core.image.InputImage
import com.microblink.blinkcard.core.license.baltazar.BaltazarService
import com.microblink.blinkcard.core.ping.PingManager
import com.microblink.blinkcard.core.resources.ResourceManifest
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.LicenseServer
import stubs.servers.PingCollectorServer
import stubs.servers.ResourceFileServer

@RunWith(RobolectricTestRunner::class)
class BlinkCardExample {

    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()

        // The servers the SDK talks to, on loopback. The resource server holds a few of the
        // manifest's file names, though not the real model files.
        val folder = Files.createTempDirectory("resources").toFile()
        ResourceManifest.resources.keys.take(3).forEach { folder.resolve(it).writeText("not a model: $it") }
        val resourceServer = ResourceFileServer()
        val licenseServer = LicenseServer()
        val pingCollector = PingCollectorServer()
        val resourceUrl = resourceServer.start(folder)
        BaltazarService.setBaltazarProxyUrl(licenseServer.start())
        PingManager.getInstance(context).setPingProxyUrl(pingCollector.start())

        val settings = BlinkCardSdkSettings(
            licenseKey = "example-licence-key",
            resourceDownloadUrl = resourceUrl,
        )
        println("Initialising the SDK with resources from $resourceUrl ...")
        BlinkCardSdk.initializeSdk(context, settings)
            .onSuccess { sdk ->
                val session = sdk.createScanningSession()
                val frame = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                InputImage.createFromBitmap(frame).use { image -> println("Frame: ${session.process(image)}") }
                println("Card: ${session.getResult()}")
                session.close()
                sdk.close()
            }
            .onFailure { error ->
                println("Initialisation refused: ${error.javaClass.simpleName}")
                println(error.message)
            }
        println("Files written to the app's folder: " +
            context.filesDir.resolve(settings.resourceLocalFolder).list()?.sorted())

        resourceServer.stop()
        licenseServer.stop()
        pingCollector.stop()
    }
}
