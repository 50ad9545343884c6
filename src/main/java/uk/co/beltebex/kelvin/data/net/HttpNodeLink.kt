package uk.co.beltebex.kelvin.data.net

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.Telemetry

/**
 * The WiFi transport: the node's HTTP API —
 * `GET/PUT /api/config`, `POST /api/command`, the `/api/log.csv` bulk
 * download, and a `/ws` WebSocket carrying the live telemetry stream.
 */
class HttpNodeLink(
    override val address: String,
    private val json: Json,
    private val client: OkHttpClient,
) : NodeLink, BulkLogSource {

    override val transport: Transport = Transport.WIFI

    private val _state = MutableStateFlow<LinkState>(LinkState.Idle)
    override val state: StateFlow<LinkState> = _state

    private val base = "http://$address"

    private var socket: WebSocket? = null

    /**
     * The flow is cold. Every collector opens its own socket and overwrites `socket`, so close()
     * only reaches the most recent one.
     */
    override val telemetry: Flow<Telemetry> = callbackFlow {
        _state.value = LinkState.Connecting
        val request = Request.Builder().url("ws://$address/ws").build()
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = LinkState.Connected(System.currentTimeMillis())
                // Tell the node the current time (seconds since epoch) once
                // the socket is open.
                webSocket.send(json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("cmd", "time.set")
                        // Milliseconds become whole seconds by integer division, e.g. 12_345 ms
                        // gives 12.
                        put("epoch", System.currentTimeMillis() / 1000)
                    },
                ))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A frame that isn't a telemetry object (heartbeat, ack, …) is
                // not an error — the stream simply skips it.
                runCatching { json.decodeFromString(Telemetry.serializer(), text) }
                    .getOrNull()?.let { trySend(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                _state.value = LinkState.Failed(t.message ?: "socket failed")
                // Closing with the throwable makes the collector's collect() throw it. onClosed
                // below ends the flow normally instead.
                close(t) // ends the telemetry flow
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                _state.value = LinkState.Idle
                channel.close()
            }
        })
        // Kept so that close() can shut the socket from outside the flow.
        socket = ws
        // Runs when the collector is cancelled or the channel is closed from a listener. Code 1000
        // is the WebSocket normal-closure status.
        awaitClose {
            ws.close(1000, null)
            socket = null
        }
    }

    override suspend fun readConfig(): Result<NodeConfig> =
        get("$base/api/config").mapCatching {
            json.decodeFromString(NodeConfig.serializer(), it)
        }

    override suspend fun writeConfig(patch: JsonObject): Result<NodeConfig> =
        send("$base/api/config", "PUT", json.encodeToString(JsonObject.serializer(), patch))
            .mapCatching { json.decodeFromString(NodeConfig.serializer(), it) }

    /**
     * The command envelope: `{"cmd": name, ...args}`.
     */
    override suspend fun command(name: String, args: JsonObject?): Result<JsonObject> {
        val body = buildJsonObject {
            put("cmd", name)
            // Keys are written after "cmd", so an args entry named "cmd" replaces the command
            // name.
            args?.forEach { (k, v) -> put(k, v) }
        }
        return send(
            "$base/api/command", "POST",
            json.encodeToString(JsonObject.serializer(), body),
        ).mapCatching { json.decodeFromString(JsonObject.serializer(), it) }
    }

    /**
     * The call runs on the IO dispatcher, so it never blocks the caller's thread. readTimeout
     * applies to each read, not to the whole download. Blank lines are skipped and are not
     * counted in the returned total.
     */
    override suspend fun downloadLog(onLine: suspend (String) -> Unit): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url("$base/api/log.csv").build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                var lines = 0
                val source = response.body?.source() ?: throw IOException("empty body")
                while (true) {
                    // readUtf8Line() returns null only at end of stream and strips the trailing \n or
                    // \r\n.
                    val line = source.readUtf8Line() ?: break
                    if (line.isNotBlank()) {
                        onLine(line)
                        lines++
                    }
                }
                lines
            }
        }
    }

    override fun close() {
        socket?.close(1000, null)
        socket = null
        _state.value = LinkState.Idle
    }

    // --- internals ------------------------------------------------------

    /**
     * One round trip returning the body on 2xx. A non-2xx response fails with
     * the node's `error` message where the body carries one, else with the
     * HTTP status.
     */
    private suspend fun get(url: String): Result<String> =
        execute(Request.Builder().url(url).get().build())

    private suspend fun send(url: String, method: String, body: String): Result<String> =
        execute(Request.Builder().url(url).method(method, body.toRequestBody(JSON_MEDIA)).build())

    /** Runs on the IO dispatcher, so the blocking call never holds the caller's thread. */
    private suspend fun execute(request: Request): Result<String> = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, which makes execute() throw; the
            // catch below then resumes a continuation that is already cancelled, and that resume
            // is ignored.
            cont.invokeOnCancellation { call.cancel() }
            try {
                call.execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        cont.resume(Result.success(text))
                    } else {
                        // Lift the node's `error` code when the body is its JSON
                        // envelope.
                        val error = runCatching {
                            // toString() on a JSON string primitive keeps its quotes, so
                            // {"error":"busy"} yields "\"busy\"", and trim('"') below turns it
                            // into busy. A body that is not JSON falls back to the HTTP status.
                            json.decodeFromString(JsonObject.serializer(), text)["error"]?.toString()
                        }.getOrNull() ?: "HTTP ${response.code}"
                        cont.resume(Result.failure(IOException(error.trim('"'))))
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "request failed: ${request.url}", e)
                cont.resume(Result.failure(e))
            }
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json".toMediaType()

        /**
         * pingInterval keeps the telemetry socket alive and detects a dead peer. The 60 s read
         * timeout also bounds each read of a long log download.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        private const val TAG = "HttpNodeLink"
    }
}
