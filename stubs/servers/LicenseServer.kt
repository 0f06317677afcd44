// Replacement for the licence server (the remote status check the SDK posts to at
// <proxy URL>/api/v2/status/check), which can't be had. It listens on 127.0.0.1 with an
// ephemeral port and always refuses the status check with 403; any other request gets 404.
// BaltazarService.setBaltazarProxyUrl(start()) points the code at it.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.atomic.AtomicInteger

class LicenseServer : LoopbackServer() {
    /**
     * Number of status checks received (and refused) since start.
     */
    val statusChecks = AtomicInteger()

    /**
     * Starts the server and returns its base URL, e.g. "http://127.0.0.1:41234".
     */
    fun start(): String = serve(::handle)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            it.requestBody.readBytes()
            val isStatusCheck = it.requestMethod == "POST" &&
                it.requestURI.path.endsWith("/api/v2/status/check")
            if (isStatusCheck) statusChecks.incrementAndGet()
            val status = if (isStatusCheck) 403 else 404
            val body = (if (isStatusCheck) "licence refused" else "not found").toByteArray()
            it.sendResponseHeaders(status, body.size.toLong())
            it.responseBody.write(body)
        }
    }
}
