/*
 * Decodes compact telemetry frames with plain Json and checks widen(). It expands a compact frame
 * into a full Telemetry, taking from the previous full frame whatever the compact one leaves out,
 * or defaults when there is none.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class CompactTelemetryTest {
    private fun frame(text: String) = Json.decodeFromString(CompactTelemetry.serializer(), text)

    @Test
    fun widensWithWhatTheLastFrameKnew() {
        val previous = Telemetry(
            v = 1, ch = listOf(Channel("A", 20.0, 23.0, "ok", true), Channel("B", 60.0, 24.0, "ok", true)),
            log = LogState(pct = 7), net = NetState(sta = true, ip = "10.0.0.2"), up = 99, fw = "1.4.2",
        )
        // Each channel is a pair of reading and fault code. Code 1 gives open circuit with a null
        // reading, and r and n set the log's running flag and count, while pct comes from the
        // previous frame.
        val t = frame("""{"v":1,"t":42,"ch":[[21.5,0],[null,1]],"r":true,"n":12}""").widen(previous)
        assertEquals(Channel("A", 21.5, 23.0, "ok", true), t.channelA)
        assertEquals(Channel("B", null, 24.0, "open circuit", false), t.channelB)
        assertEquals(LogState(true, 12, 7), t.log)
        assertEquals(NetState(sta = true, ip = "10.0.0.2", mdns = true), t.net)
        assertEquals(listOf(1, 42L, 99L, "1.4.2"), listOf(t.v, t.t, t.up, t.fw))
    }

    @Test
    fun widensAloneWithDefaultsAndOddTuples() {
        // A reading sent as a string still parses to 2.5, and unknown code 7 gives unknown. The
        // missing channel B takes Channel's defaults.
        val t = frame("""{"v":1,"t":3,"ch":[["2.5",7]]}""").widen(null)
        assertEquals(Channel("A", 2.5, null, "unknown", false), t.channelA)
        assertEquals(Channel("B"), t.channelB)
        assertEquals(NetState(mdns = true), t.net)
        assertEquals(listOf(0L, ""), listOf(t.up, t.fw))
    }
}
