// Replacement for the ping server that collects the SDK's telemetry envelopes (posted as JSON to
// <ping URL>/api/v1/envelopes, one envelope or a JSON array of them), which can't be had. It
// listens on 127.0.0.1 with an ephemeral port, keeps every envelope it accepts in memory and lists
// them as a JSON array on GET /api/v1/envelopes; a body that isn't a JSON object or array of
// objects gets 400, anything else 404. PingManager.setPingProxyUrl(start()) points the code at it.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class PingCollectorServer : LoopbackServer() {
    /**
     * Envelopes received since start, in the order they arrived.
     */
    val envelopes: List<JsonObject>
        get() = received

    private val received = CopyOnWriteArrayList<JsonObject>()

    /**
     * Starts the server and returns its base URL, e.g. "http://127.0.0.1:41234".
     */
    fun start(): String = serve(::handle)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val text = it.requestBody.readBytes().toString(Charsets.UTF_8)
            val (status, body) = when {
                !it.requestURI.path.endsWith(ENDPOINT) -> 404 to "not found"
                it.requestMethod == "GET" -> 200 to JsonArray(envelopes.toList()).toString()
                it.requestMethod == "POST" -> accept(text)
                else -> 404 to "not found"
            }
            val bytes = body.toByteArray()
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun accept(text: String): Pair<Int, String> {
        val envelopesInBody = when (val element = runCatching { Json.parseToJsonElement(text) }.getOrNull()) {
            is JsonObject -> listOf(element)
            is JsonArray -> element.filterIsInstance<JsonObject>().takeIf { it.size == element.size }
            else -> null
        } ?: return 400 to "not a JSON envelope"
        received.addAll(envelopesInBody)
        return 200 to "accepted ${envelopesInBody.size}"
    }

    private companion object {
        const val ENDPOINT = "/api/v1/envelopes"
    }
}
