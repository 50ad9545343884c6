/*
 * Tests HttpNodeLink against one MockWebServer whose dispatcher fixes the node's answers.
 * /api/config returns a busy JSON error, and /ws sends a plain word, an ack and then a telemetry
 * frame. Every other path gets a 500 with an HTML body. The tests check how failures are worded,
 * that only telemetry reaches the flow, and that calls run off the caller's thread.
 */
package uk.co.beltebex.kelvin.data.net

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.beltebex.kelvin.di.AppModule

@RunWith(RobolectricTestRunner::class)
class HttpNodeLinkTest {
    /**
     * Started in the initializer, so its port is known when link is built below.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/config" -> MockResponse().setResponseCode(409).setBody("""{"error":"busy"}""")
                "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                        // Only the last message is telemetry; the first two must be skipped.
                        listOf("hello", """{"ack":"time.set"}""", """{"v":1,"t":5}""").forEach(webSocket::send)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                    }
                })
                else -> MockResponse().setResponseCode(500).setBody("<html>oops</html>")
            }
        }
        start()
    }
    private val link = HttpNodeLink("127.0.0.1:${server.port}", AppModule.provideJson(), AppModule.provideHttpClient())

    @After
    fun stop() {
        link.close()
        server.shutdown()
    }

    @Test
    fun failsWithTheNodesErrorElseTheStatus() = runBlocking {
        // A JSON error body yields its error text. A non-JSON body falls back to the HTTP status.
        assertEquals("busy", link.writeConfig(JsonObject(emptyMap())).exceptionOrNull()?.message)
        assertEquals("HTTP 500", link.command("reboot").exceptionOrNull()?.message)
    }

    @Test
    fun skipsFramesThatAreNotTelemetry() = runBlocking {
        assertEquals(5L, link.telemetry.first().t)
    }

    @Test
    fun callsLeaveTheCallersThreadFree() = runBlocking {
        val threads = mutableListOf<Thread>()
        // The interceptor records the thread that runs each request.
        val client = AppModule.provideHttpClient().newBuilder()
            .addInterceptor { threads += Thread.currentThread(); it.proceed(it.request()) }.build()
        val link = HttpNodeLink("127.0.0.1:${server.port}", AppModule.provideJson(), client)
        link.readConfig()
        link.downloadLog {}
        // One request per call, and neither ran on the test's own thread.
        assertEquals(2, threads.size)
        assertFalse(Thread.currentThread() in threads)
    }
}
