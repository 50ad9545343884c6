/*
 * Expands a short-keyed telemetry frame into a full Telemetry. The frame carries only version,
 * timestamp, two channel tuples and logging state. Everything else is carried over from the
 * previously widened Telemetry. With null, those fields fall back to defaults.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Compact telemetry frame with short field names (v, t, ch, r, n).
 * Channels arrive as [temp, fault] tuples.
 *
 * [widen] rebuilds a full [Telemetry], taking cold junctions, log percentage,
 * network state, uptime and firmware version from [previous] where present.
 */
@Serializable
data class CompactTelemetry(
    val v: Int = 0,
    val t: Long = 0,
    val ch: JsonArray = JsonArray(emptyList()),
    val r: Boolean = false,
    val n: Long = 0,
) {
    /**
     * Always yields exactly two channels, A and B, whatever ch holds; tuples past index 1 are
     * ignored. The mdns flag is forced true even when previous is null.
     */
    fun widen(previous: Telemetry?): Telemetry {
        return Telemetry(
            v = v,
            t = t,
            ch = (0..1).map { index -> ch.widenChannel(index, previous) },
            log = LogState(r, n, previous?.log?.pct ?: 0),
            net = (previous?.net ?: NetState()).copy(mdns = true),
            up = previous?.up ?: 0,
            fw = previous?.fw ?: "",
        )
    }

    private fun JsonArray.widenChannel(index: Int, previous: Telemetry?): Channel {
        // A channel missing from ch becomes an id-only Channel with constructor defaults, taking
        // nothing from previous.
        val tuple = getOrNull(index)?.jsonArray ?: return Channel(if (index == 0) "A" else "B")
        val temperature = tuple.getOrNull(0)?.jsonPrimitive?.doubleOrNullSafe()
        // A missing or unparsable fault code maps to "no module".
        val faultCode = tuple.getOrNull(1)?.jsonPrimitive?.intOrNullSafe() ?: 4
        // Example: tuple [21.5, 0] gives c 21.5, f "ok" and ok true; code 7 lies
        // outside FAULT_NAMES and yields "unknown".
        return Channel(
            id = if (index == 0) "A" else "B",
            c = temperature,
            cj = previous?.ch?.getOrNull(index)?.cj,
            f = FAULT_NAMES.getOrElse(faultCode) { "unknown" },
            ok = temperature != null && faultCode == 0,
        )
    }

    companion object {
        /**
         * The list is indexed by fault code, so each name's position is the code it stands for.
         */
        val FAULT_NAMES = listOf("ok", "open circuit", "short to GND", "short to Vcc", "no module")
    }
}
