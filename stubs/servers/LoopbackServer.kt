// Shared part of the server replacements in this folder: an HTTP server on 127.0.0.1 with an
// ephemeral port that hands every request to one handler.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

abstract class LoopbackServer {
    private var server: HttpServer? = null

    /**
     * Starts serving every request with [handler] and returns the base URL, e.g.
     * "http://127.0.0.1:41234".
     */
    protected fun serve(handler: (HttpExchange) -> Unit): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange -> handler(exchange) }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
