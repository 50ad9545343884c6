/*
 * Stand-in for the Kelvin node (a device): its Wi-Fi face. An okhttp MockWebServer on 127.0.0.1
 * serves the node's HTTP API and telemetry WebSocket from a NodeState, so HttpNodeLink can talk to
 * it as it would to the real node.
 */
package uk.co.beltebex.kelvin.stub

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves `GET/PUT /api/config`, `POST /api/command`, `GET /api/log.csv` and the `/ws` telemetry
 * socket, which pushes [NodeState.telemetry] to every open socket each `sampleMs`.
 *
 * Call [start] before reading [address]; [close] stops the server and the push loop.
 */
class StandInNode(val state: NodeState = NodeState()) : Closeable {

    private val server = MockWebServer()
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    @Volatile
    private var ticker: ScheduledExecutorService? = null

    /** "127.0.0.1:<port>", what the app passes to HttpNodeLink. */
    val address: String
        get() {
            check(ticker != null) { "stand-in not started" }
            return "$HOST:${server.port}"
        }

    fun start(): StandInNode {
        check(ticker == null) { "already started" }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName(HOST), 0)
        state.ip = HOST
        ticker = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "stand-in-telemetry").apply { isDaemon = true }
        }.also { it.schedule(::tick, sampleMs(), TimeUnit.MILLISECONDS) }
        return this
    }

    override fun close() {
        ticker?.shutdownNow()
        for (socket in sockets) socket.close(1001, "node going away")
        sockets.clear()
        server.shutdown()
    }

    // -- routes -------------------------------------------------------------------------------

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path?.substringBefore('?')
        return when (request.method to path) {
            "GET" to "/api/config" -> json(200, state.config())
            "PUT" to "/api/config" -> {
                val patch = parse(request.body.readUtf8()) ?: return error(400, "bad request")
                state.patchConfig(patch).fold({ json(200, it) }, { error(400, it.message) })
            }
            "POST" to "/api/command" -> {
                val body = parse(request.body.readUtf8()) ?: return error(400, "bad request")
                state.command(body).fold({ json(200, it) }, { error(400, it.message) })
            }
            "GET" to "/api/log.csv" -> MockResponse()
                .setHeader("Content-Type", "text/csv")
                .setBody(state.logCsv())
            "GET" to "/ws" -> MockResponse().withWebSocketUpgrade(socketListener)
            else -> error(404, "not found")
        }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // The app sends {"cmd":"time.set","epoch":...} on open; the node does not reply to
            // socket commands, but a fresh frame shows the result straight away.
            val body = parse(text) ?: return
            if (state.command(body).isSuccess) webSocket.send(encode(state.telemetry()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    /** Pushes one telemetry frame to every open socket, then waits the current sampleMs. */
    private fun tick() {
        try {
            if (sockets.isNotEmpty()) {
                val frame = encode(state.telemetry())
                for (socket in sockets) socket.send(frame)
            }
        } finally {
            val executor = ticker
            if (executor != null && !executor.isShutdown) {
                runCatching { executor.schedule(::tick, sampleMs(), TimeUnit.MILLISECONDS) }
            }
        }
    }

    private fun sampleMs(): Long = state.config()["sampleMs"]?.jsonPrimitive?.longOrNull ?: 500L

    // -- JSON ---------------------------------------------------------------------------------

    private fun parse(text: String): JsonObject? =
        runCatching { JSON.parseToJsonElement(text) as? JsonObject }.getOrNull()

    private fun encode(body: JsonObject): String =
        JSON.encodeToString(JsonObject.serializer(), body)

    private fun json(code: Int, body: JsonObject): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(encode(body))

    private fun error(code: Int, message: String?): MockResponse =
        json(code, buildJsonObject { put("error", message ?: "error") })

    private companion object {
        const val HOST = "127.0.0.1"
        val JSON = Json.Default
    }
}
