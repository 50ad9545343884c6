/*
 * Builds a NodeRepository by hand from AppModule's providers and points it at a MockWebServer. The
 * server answers /ws with one telemetry frame, /api/log.csv with the log under test, and every
 * other path with an empty JSON object. Each import connects and waits for that frame, which gives
 * the repository the node's uptime and synced flag. It then imports, and the results are read back
 * through the DAO.
 */
package uk.co.beltebex.kelvin.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.beltebex.kelvin.di.AppModule

/** The import's rules: clock anchoring, skipped rows, and no session left by a failed or empty log. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val dao = AppModule.provideDao(AppModule.provideDatabase(context))
    private val repository = NodeRepository(context, dao, AppModule.provideJson(), AppModule.provideHttpClient(), AppSettings(context))
    private val server = MockWebServer()

    @After
    fun stop() {
        // Disconnects first, so the web socket closes before the server goes down.
        repository.disconnect()
        server.shutdown()
    }

    private fun import(telemetry: String, log: MockResponse): Result<Int> = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    // Sends one frame per connection; the import reads its uptime and synced flag
                    // from repository.telemetry.
                    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { webSocket.send(telemetry) }
                    // Answers the close with a close, so the socket ends when the repository
                    // disconnects.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, null)
                    }
                })
                "/api/log.csv" -> log
                else -> MockResponse().setBody("{}")
            }
        }
        repository.connectHttp("127.0.0.1:${server.port}")
        // The import needs this frame first, since it decides how row times are placed.
        withTimeout(10_000) { repository.telemetry.first { it != null } }
        repository.importNodeLog()
    }

    @Test
    fun anchorsUnsyncedRowsToBootAndSkipsBadOnes() = runBlocking {
        val before = System.currentTimeMillis()
        // A header and two good rows at t 30 and t 40. "bad,row" is short, the blank line is
        // empty, and "x" is no time, so all three are skipped and 2 rows are imported.
        val csv = "t,a_c,b_c,a_fault,b_fault\n30,21.5,,0,1\nbad,row\n\nx,1,2,0,0\n40,22.0,64.1,0,9\n"
        assertEquals(2, import("""{"v":1,"up":120}""", MockResponse().setBody(csv)).getOrThrow())
        val session = dao.sessions().first().single()
        val samples = dao.samplePage(session.id, 10, 0)
        // Unsynced t is seconds since boot, and boot is the import's clock minus up 120 s. So t 30
        // lands at boot + 30 000 ms and t 40 at boot + 40 000 ms.
        val boot = samples[0].timeMs - 30_000
        // Boot comes from the wall clock at import, so it falls between the start of the test and
        // now, each less 120 s.
        assertTrue(boot in before - 120_000..System.currentTimeMillis() - 120_000)
        assertEquals(boot + 40_000, samples[1].timeMs)
        assertEquals(samples[0].timeMs, session.startedAt)
        // An empty b_c becomes null. Fault code 0 reads as ok and 1 as open circuit.
        assertEquals(listOf(21.5, null, "ok", "open circuit"), samples[0].let { listOf(it.aC, it.bC, it.aFault, it.bFault) })
        // Fault code 9 maps to unknown.
        assertEquals("unknown", samples[1].bFault)
        assertEquals("import", session.source)
    }

    @Test
    fun takesSyncedRowsAsEpochSeconds() = runBlocking {
        import("""{"v":1,"synced":true,"up":120}""", MockResponse().setBody("1700000000,20.0,21.0,0,0\n"))
        val session = dao.sessions().first().single()
        assertEquals(1_700_000_000_000L, dao.samplePage(session.id, 1, 0).single().timeMs)
    }

    @Test
    fun leavesNoSessionForAFailedOrEmptyLog() = runBlocking {
        // A 500 from the log fails with its status, and a header-only log imports 0 rows. Neither
        // leaves a session behind.
        assertEquals("HTTP 500", import("""{"v":1}""", MockResponse().setResponseCode(500)).exceptionOrNull()?.message)
        assertEquals(0, import("""{"v":1}""", MockResponse().setBody("t,a_c,b_c,a_fault,b_fault\n")).getOrThrow())
        assertEquals(0, dao.sessions().first().size)
    }
}
