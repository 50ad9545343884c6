/*
 * Stand-in for the Kelvin node (a device): the node's state and behaviour, shared by its faces
 * (StandInNode serves it over HTTP + WebSocket). It holds the config, simulates two thermocouple
 * probes, keeps the on-flash log, and answers commands, all from its own state.
 */
package uk.co.beltebex.kelvin.stub

import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The node's brain. Every public method is synchronized, so the HTTP face and a later Bluetooth
 * face can share one instance.
 *
 * [faultA] / [faultB] make a channel report that fault (one of [FAULT_NAMES]) instead of a
 * reading. [schema] is the telemetry `v`. [clock] gives wall-clock milliseconds; tests may pass
 * a fake one to move time on without waiting.
 */
class NodeState(
    private val faultA: String? = null,
    private val faultB: String? = null,
    private val schema: Int = 1,
    private val fw: String = "1.4.2",
    private val clock: () -> Long = System::currentTimeMillis,
) {
    init {
        for (fault in listOfNotNull(faultA, faultB)) {
            require(fault in FAULT_NAMES) { "unknown fault: $fault" }
        }
    }

    /** How many times the node has been rebooted by command. */
    @Volatile
    var reboots: Int = 0
        private set

    /** The station-mode address the node reports; the HTTP face sets it to where it listens. */
    @Volatile
    var ip: String = "127.0.0.1"

    /** Whether a Bluetooth central is connected (set by a Bluetooth face). */
    @Volatile
    var ble: Boolean = false

    private var config: JsonObject = buildJsonObject {
        put("v", 1)
        put("name", "kelvin")
        put("sampleMs", 500L)
        put("smoothing", 0.4)
        put("logging", false)
        put("logEveryMs", 1000L)
        put("brightness", 200)
        put("wifi", wifi("workshop", true))
        put("ap", buildJsonObject {
            put("ssid", "kelvin-%04X".format(java.util.Random().nextInt(0x10000)))
            put("pass", "")
        })
        put("alarms", JsonArray(emptyList()))
    }

    private var bootMs = clock()
    // Set by time.set: the epoch second that matched uptime millisecond syncedAtUpMs.
    private var syncedEpoch: Long? = null
    private var syncedAtUpMs = 0L
    private var scanStarted = false

    private val rows = ArrayList<String>()
    // Uptime millisecond at which the next log row is due while logging.
    private var nextRowUpMs = 0L

    // -- config -------------------------------------------------------------------------------

    @Synchronized
    fun config(): JsonObject = config

    /**
     * Merges [patch] into the config and returns the whole config. Nothing changes when any key
     * is unknown or any value is out of range.
     */
    @Synchronized
    fun patchConfig(patch: JsonObject): Result<JsonObject> {
        catchUpLog()
        val merged = config.toMutableMap()
        for ((key, value) in patch) {
            val checked = when (key) {
                "v" -> long(value)?.takeIf { it == config.long("v") }?.let(::JsonPrimitive)
                    ?: return fail("v is read-only")
                "name" -> string(value)?.takeIf { it.isNotBlank() && it.length <= 32 }
                    ?.let(::JsonPrimitive) ?: return fail("bad name")
                "sampleMs" -> long(value)?.takeIf { it in 100L..60_000L }
                    ?.let(::JsonPrimitive) ?: return fail("sampleMs out of range")
                "logEveryMs" -> long(value)?.takeIf { it in 500L..3_600_000L }
                    ?.let(::JsonPrimitive) ?: return fail("logEveryMs out of range")
                "smoothing" -> (value as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                    ?.takeIf { it in 0.0..1.0 }?.let(::JsonPrimitive)
                    ?: return fail("smoothing out of range")
                "brightness" -> long(value)?.takeIf { it in 0L..255L }
                    ?.let { JsonPrimitive(it.toInt()) } ?: return fail("brightness out of range")
                "logging" -> bool(value)?.let(::JsonPrimitive) ?: return fail("bad logging")
                "wifi" -> mergeObject(config.obj("wifi"), value, WIFI_FIELDS)
                    ?: return fail("bad wifi")
                "ap" -> mergeObject(config.obj("ap"), value, AP_FIELDS)?.takeIf(::validAp)
                    ?: return fail("bad ap")
                "alarms" -> mergeAlarms(value).getOrElse { return fail(it.message ?: "bad alarms") }
                else -> return fail("unknown key: $key")
            }
            merged[key] = checked
        }
        val wasLogging = config.bool("logging")
        config = JsonObject(merged)
        if (!wasLogging && config.bool("logging")) nextRowUpMs = upMs()
        return Result.success(config)
    }

    // -- commands -----------------------------------------------------------------------------

    /** Runs `{"cmd": name, ...args}`; success answers `{"ok":true}` plus any command fields. */
    @Synchronized
    fun command(body: JsonObject): Result<JsonObject> {
        catchUpLog()
        val cmd = (body["cmd"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        when (cmd) {
            "wifi.scan" -> {
                val scanning = !scanStarted
                scanStarted = true
                return Result.success(buildJsonObject {
                    put("ok", true)
                    put("scanning", scanning)
                    put("networks", buildJsonArray {
                        if (!scanning) {
                            for ((ssid, rssi, open) in NETWORKS) {
                                add(buildJsonObject {
                                    put("ssid", ssid)
                                    put("rssi", rssi)
                                    put("open", open)
                                })
                            }
                        }
                    })
                })
            }
            "wifi.join" -> {
                val ssid = body["ssid"]?.let(::string)?.takeIf { it.isNotBlank() }
                    ?: return fail("ssid required")
                if (body["pass"]?.let { string(it) == null } == true) return fail("bad pass")
                if (NETWORKS.none { it.ssid == ssid }) return fail("network not found")
                setConfig("wifi", wifi(ssid, true))
            }
            "wifi.forget" -> setConfig("wifi", wifi("", false))
            "log.start" -> {
                if (!config.bool("logging")) nextRowUpMs = upMs()
                setConfig("logging", JsonPrimitive(true))
            }
            "log.stop" -> setConfig("logging", JsonPrimitive(false))
            "log.clear" -> rows.clear()
            "reboot" -> {
                bootMs = clock()
                syncedEpoch = null
                scanStarted = false
                nextRowUpMs = 0L
                reboots++
            }
            "time.set" -> {
                val epoch = body["epoch"]?.let(::long)?.takeIf { it > 0 }
                    ?: return fail("bad epoch")
                syncedEpoch = epoch
                syncedAtUpMs = upMs()
            }
            else -> return fail("unknown command")
        }
        return Result.success(buildJsonObject { put("ok", true) })
    }

    // -- telemetry ----------------------------------------------------------------------------

    @Synchronized
    fun telemetry(): JsonObject {
        catchUpLog()
        val up = upMs()
        val wifi = config.obj("wifi")
        val sta = wifi.bool("saved") && wifi.str("ssid").isNotEmpty()
        return buildJsonObject {
            put("v", schema)
            put("t", nodeTime(up))
            put("synced", syncedEpoch != null)
            put("ch", buildJsonArray {
                for (index in 0..1) {
                    val fault = fault(index)
                    add(buildJsonObject {
                        put("id", if (index == 0) "A" else "B")
                        put("c", JsonPrimitive(reading(index, up)))
                        val cj = if (fault == "no module") null else coldJunction(up)
                        put("cj", JsonPrimitive(cj))
                        put("f", fault)
                        put("ok", fault == "ok")
                    })
                }
            })
            put("log", buildJsonObject {
                put("rec", config.bool("logging"))
                put("n", rows.size.toLong())
                put("pct", rows.size * 100 / LOG_CAPACITY)
            })
            put("net", buildJsonObject {
                put("sta", sta)
                put("ssid", if (sta) wifi.str("ssid") else "")
                put("ip", if (sta) ip else "")
                val seen = NETWORKS.firstOrNull { it.ssid == wifi.str("ssid") }
                put("rssi", if (sta) seen?.rssi ?: 0 else 0)
                put("ap", true)
                put("apIp", AP_IP)
                put("apClients", 0)
                put("ble", ble)
                put("mdns", sta)
            })
            put("up", up / 1000)
            // Free heap wobbles a little as the node runs.
            put("heap", 182_000L - (up / 1000 % 60) * 48)
            put("fw", fw)
        }
    }

    /** The short frame the app widens with CompactTelemetry.widen. */
    @Synchronized
    fun compactTelemetry(): JsonObject {
        catchUpLog()
        val up = upMs()
        return buildJsonObject {
            put("v", schema)
            put("t", nodeTime(up))
            put("ch", buildJsonArray {
                for (index in 0..1) {
                    add(buildJsonArray {
                        add(JsonPrimitive(reading(index, up)))
                        add(JsonPrimitive(FAULT_NAMES.indexOf(fault(index))))
                    })
                }
            })
            put("r", config.bool("logging"))
            put("n", rows.size.toLong())
        }
    }

    // -- log ----------------------------------------------------------------------------------

    /** The on-flash log as CSV: header then one "t,a_c,b_c,a_fault,b_fault" row per sample. */
    @Synchronized
    fun logCsv(): String {
        catchUpLog()
        return buildString {
            append(LOG_HEADER).append('\n')
            for (row in rows) append(row).append('\n')
        }
    }

    /** Writes the rows that fell due since the last call; the log is kept lazily from time. */
    private fun catchUpLog() {
        if (!config.bool("logging")) return
        val now = upMs()
        val every = config.long("logEveryMs")
        while (nextRowUpMs <= now) {
            if (rows.size >= LOG_CAPACITY) {
                // Full: the node stops writing but keeps the rows it has.
                nextRowUpMs = now + every
                break
            }
            val a = reading(0, nextRowUpMs)
            val b = reading(1, nextRowUpMs)
            rows += listOf(
                nodeTime(nextRowUpMs).toString(),
                a?.toString() ?: "",
                b?.toString() ?: "",
                FAULT_NAMES.indexOf(fault(0)).toString(),
                FAULT_NAMES.indexOf(fault(1)).toString(),
            ).joinToString(",")
            nextRowUpMs += every
        }
    }

    // -- simulation ---------------------------------------------------------------------------

    private fun upMs(): Long = (clock() - bootMs).coerceAtLeast(0L)

    /** Seconds since boot, or epoch seconds once time.set has synced the clock. */
    private fun nodeTime(upMs: Long): Long {
        val epoch = syncedEpoch ?: return upMs / 1000
        return epoch + Math.floorDiv(upMs - syncedAtUpMs, 1000L)
    }

    private fun fault(index: Int): String = (if (index == 0) faultA else faultB) ?: "ok"

    /** Probe temperature in °C, or null for a faulted channel. A sits near 21.5, B near 64. */
    private fun reading(index: Int, upMs: Long): Double? {
        if (fault(index) != "ok") return null
        val s = upMs / 1000.0
        val value = if (index == 0) {
            21.5 + 0.4 * sin(2 * PI * s / 120)
        } else {
            64.0 + 1.5 * sin(2 * PI * s / 90 + 1.0)
        }
        return round2(value)
    }

    private fun coldJunction(upMs: Long): Double =
        round2(23.4 + 0.25 * sin(2 * PI * upMs / 1000.0 / 300))

    private fun round2(value: Double): Double = (value * 100).roundToLong() / 100.0

    // -- JSON helpers -------------------------------------------------------------------------

    private fun setConfig(key: String, value: JsonElement) {
        config = JsonObject(config + (key to value))
    }

    /** Replaces each given channel's alarm, keeping the others; entries come out sorted by ch. */
    private fun mergeAlarms(value: JsonElement): Result<JsonArray> {
        val entries = value as? JsonArray ?: return fail("bad alarms")
        val alarms = config["alarms"]!!.let { it as JsonArray }
            .associateBy { (it as JsonObject).long("ch").toInt() }.toMutableMap()
        for (entry in entries) {
            val alarm = mergeObject(DEFAULT_ALARM, entry, ALARM_FIELDS) ?: return fail("bad alarm")
            if ((entry as JsonObject)["ch"] == null) return fail("alarm ch required")
            val ch = alarm.long("ch")
            if (ch != 0L && ch != 1L) return fail("alarm ch must be 0 or 1")
            alarms[ch.toInt()] = alarm
        }
        return Result.success(JsonArray(alarms.toSortedMap().values.toList()))
    }

    /**
     * Merges [patch] over [base] when it is an object whose keys are all in [fields] and whose
     * values each parse with that field's reader; null otherwise. Values are stored normalized.
     */
    private fun mergeObject(
        base: JsonObject,
        patch: JsonElement,
        fields: Map<String, (JsonElement) -> Any?>,
    ): JsonObject? {
        val obj = patch as? JsonObject ?: return null
        val merged = base.toMutableMap()
        for ((key, value) in obj) {
            val parsed = fields[key]?.invoke(value) ?: return null
            merged[key] = when (parsed) {
                is String -> JsonPrimitive(parsed)
                is Boolean -> JsonPrimitive(parsed)
                is Number -> JsonPrimitive(parsed)
                else -> return null
            }
        }
        return JsonObject(merged)
    }

    private fun <T> fail(message: String): Result<T> =
        Result.failure(IllegalArgumentException(message))

    companion object {
        /** Fault names indexed by fault code. */
        val FAULT_NAMES = listOf("ok", "open circuit", "short to GND", "short to Vcc", "no module")

        const val LOG_CAPACITY = 86_400
        const val LOG_HEADER = "t,a_c,b_c,a_fault,b_fault"
        const val AP_IP = "192.168.4.1"

        /** The Wi-Fi networks the node can see. */
        val NETWORKS = listOf(
            Network("workshop", -48, false),
            Network("guest", -71, true),
        )

        private val DEFAULT_ALARM = buildJsonObject {
            put("ch", 0)
            put("enabled", false)
            put("useHigh", false)
            put("useLow", false)
            put("high", 0.0)
            put("low", 0.0)
        }

        private val ALARM_FIELDS: Map<String, (JsonElement) -> Any?> = mapOf(
            "ch" to { v -> long(v)?.toInt() },
            "enabled" to ::bool,
            "useHigh" to ::bool,
            "useLow" to ::bool,
            "high" to ::double,
            "low" to ::double,
        )

        private val WIFI_FIELDS: Map<String, (JsonElement) -> Any?> =
            mapOf("ssid" to ::string, "saved" to ::bool)

        private val AP_FIELDS: Map<String, (JsonElement) -> Any?> =
            mapOf("ssid" to ::string, "pass" to ::string)

        /** An AP needs a 1..32 char SSID and a password that is empty (open) or 8+ chars. */
        private fun validAp(ap: JsonObject): Boolean =
            ap.str("ssid").length in 1..32 && ap.str("pass").let { it.isEmpty() || it.length >= 8 }

        private fun wifi(ssid: String, saved: Boolean) = buildJsonObject {
            put("ssid", ssid)
            put("saved", saved)
        }

        private fun string(value: JsonElement): String? =
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun long(value: JsonElement): Long? =
            (value as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

        private fun double(value: JsonElement): Double? =
            (value as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

        private fun bool(value: JsonElement): Boolean? =
            (value as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.booleanOrNull

        private fun JsonObject.obj(key: String): JsonObject = this[key] as JsonObject
        private fun JsonObject.str(key: String): String = (this[key] as JsonPrimitive).content
        private fun JsonObject.long(key: String): Long =
            (this[key] as JsonPrimitive).longOrNull ?: 0L

        private fun JsonObject.bool(key: String): Boolean =
            (this[key] as JsonPrimitive).booleanOrNull ?: false
    }

    /** One network in the node's scan. */
    data class Network(val ssid: String, val rssi: Int, val open: Boolean)
}
