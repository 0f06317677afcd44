// Replacement for the resource server the SDK downloads its model files from
// (BlinkCardSdkSettings.resourceDownloadUrl), which can't be had. It listens on 127.0.0.1 with
// an ephemeral port and answers GET /<name> with the file of that name in the folder given to
// start(); anything else gets 404.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File

class ResourceFileServer : LoopbackServer() {
    /**
     * Starts serving the files of [folder] and returns the base URL, e.g.
     * "http://127.0.0.1:41234".
     */
    fun start(folder: File): String = serve { handle(it, folder) }

    private fun handle(exchange: HttpExchange, folder: File) {
        exchange.use {
            val name = it.requestURI.path.removePrefix("/")
            // Only plain names of files directly in the folder are served.
            val file = File(folder, name).takeIf { f -> "/" !in name && f.isFile }
            if (it.requestMethod != "GET" || file == null) {
                it.sendResponseHeaders(404, -1)
            } else {
                it.sendResponseHeaders(200, file.length())
                file.inputStream().use { input -> input.copyTo(it.responseBody) }
            }
        }
    }
}
