package uk.co.beltebex.kelvin.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import uk.co.beltebex.kelvin.data.ble.BleNodeLink
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.SampleEntity
import uk.co.beltebex.kelvin.data.db.SessionEntity
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.Telemetry
import uk.co.beltebex.kelvin.data.net.BulkLogSource
import uk.co.beltebex.kelvin.data.net.HttpNodeLink
import uk.co.beltebex.kelvin.data.net.LinkState
import uk.co.beltebex.kelvin.data.net.NodeLink
import uk.co.beltebex.kelvin.service.LoggingService

/**
 * Owns the active [NodeLink] (HTTP or BLE), exposes live telemetry, link
 * state and config, records telemetry into the active session in batches,
 * and offers command helpers on top of the link.
 */
@Singleton
class NodeRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: KelvinDao,
    private val json: Json,
    private val httpClient: OkHttpClient,
    private val settings: AppSettings
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors and writes.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val _link = MutableStateFlow<NodeLink?>(null)
    val link: StateFlow<NodeLink?> = _link.asStateFlow()

    private val _telemetry = MutableStateFlow<Telemetry?>(null)
    val telemetry: StateFlow<Telemetry?> = _telemetry.asStateFlow()

    private val _linkState = MutableStateFlow<LinkState>(LinkState.Idle)
    val linkState: StateFlow<LinkState> = _linkState.asStateFlow()

    private val _config = MutableStateFlow<NodeConfig?>(null)
    val config: StateFlow<NodeConfig?> = _config.asStateFlow()

    /** Non-null while a session is actively recording. */
    private val _activeSession = MutableStateFlow<Long?>(null)
    val activeSession: StateFlow<Long?> = _activeSession.asStateFlow()

    private var collectJob: Job? = null

    // ── Recording batching ────────────────────────────────────────────────
    // Samples accumulate here and are written as one batch once BATCH_SIZE is
    // reached or FLUSH_INTERVAL_MS has passed since the last flush, and on
    // stopRecording.
    private val pending = mutableListOf<SampleEntity>()
    private val pendingLock = Mutex()
    private var lastFlushAt = 0L

    // ── Connecting ────────────────────────────────────────────────────────

    fun connectHttp(address: String) {
        adopt(HttpNodeLink(address, json, httpClient))
        scope.launch { settings.setLastNode(address) }
    }

    fun connectBle(device: BluetoothDevice) {
        adopt(BleNodeLink(context, device, json))
    }

    private fun adopt(newLink: NodeLink) {
        // The old collector stops before the old link closes, so nothing from it writes into the
        // new link's state.
        collectJob?.cancel()
        _link.value?.close()
        _link.value = newLink
        // Telemetry and config are cleared so values from the previous node aren't shown against
        // the new one.
        _telemetry.value = null
        _config.value = null
        collectJob = scope.launch {
            launch {
                // collectLatest mirrors every link state while the link is adopted. A link coming up
                // starts recording when the user turned auto-record on.
                newLink.state.collectLatest { s ->
                    _linkState.value = s
                    if (s is LinkState.Connected && settings.autoRecord.first()) startRecording()
                }
            }
            launch {
                // Read the config once up front.
                newLink.readConfig().onSuccess { _config.value = it }
                    .onFailure { Log.w(TAG, "config read failed", it) }
            }
            // The collector records each telemetry value into the active session as it arrives.
            newLink.telemetry.catch { Log.w(TAG, "telemetry ended", it) }.collect { t ->
                _telemetry.value = t
                recordIfActive(t)
            }
        }
    }

    fun disconnect() {
        // Config is kept here, unlike in adopt, which clears it.
        collectJob?.cancel()
        _link.value?.close()
        _link.value = null
        _telemetry.value = null
        _linkState.value = LinkState.Idle
    }

    // ── Commands ──────────────────────────────────────────────────────────

    /** Send a firmware command. `name` is the firmware verb ("wifi.join", …). */
    suspend fun command(name: String, args: JsonObject? = null): Result<JsonObject> {
        // With no link, this fails with "not connected" instead of throwing.
        val l = _link.value ?: return Result.failure(IllegalStateException("not connected"))
        return l.command(name, args)
    }

    suspend fun patchConfig(patch: JsonObject): Result<NodeConfig> {
        val l = _link.value ?: return Result.failure(IllegalStateException("not connected"))
        // The cached config is only replaced when the node accepts the patch.
        return l.writeConfig(patch).onSuccess { _config.value = it }
    }

    /** Reads the node's config again, after a command that changed it (Wi-Fi join or forget). */
    suspend fun refreshConfig() {
        _link.value?.readConfig()?.onSuccess { _config.value = it }
    }

    suspend fun joinWifi(ssid: String, password: String): Result<JsonObject> =
        command("wifi.join", buildJsonObject {
            put("ssid", ssid)
            put("pass", password)
        })

    suspend fun setNodeLogging(on: Boolean): Result<JsonObject> =
        command(if (on) "log.start" else "log.stop")

    // ── Session recording ─────────────────────────────────────────────────

    suspend fun startRecording(note: String = ""): Long {
        // Calling this while recording returns the current session instead of opening a second
        // one.
        _activeSession.value?.let { return it }
        val id = dao.insertSession(
            SessionEntity(
                nodeName = _config.value?.name ?: _link.value?.address ?: "kelvin",
                startedAt = System.currentTimeMillis(),
                note = note,
                source = "live"
            )
        )
        _activeSession.value = id
        context.startForegroundService(Intent(context, LoggingService::class.java))
        // The flush timer starts from the session start, not from the last flush of an earlier
        // session.
        lastFlushAt = System.currentTimeMillis()
        return id
    }

    suspend fun stopRecording() {
        val id = _activeSession.value ?: return
        // Buffered samples are written before the session is closed, so none of them land after
        // its end time.
        flushPending()
        dao.endSession(id, System.currentTimeMillis())
        _activeSession.value = null
    }

    private suspend fun recordIfActive(t: Telemetry) {
        val sessionId = _activeSession.value ?: return
        val now = System.currentTimeMillis()
        val sample = SampleEntity(
            sessionId = sessionId,
            timeMs = now,
            aC = t.channelA?.c,
            bC = t.channelB?.c,
            aFault = t.channelA?.f ?: "no module",
            bFault = t.channelB?.f ?: "no module"
        )
        pendingLock.withLock { pending.add(sample) }
        val flushCheckAt = System.currentTimeMillis()
        // This flushes on a full batch or a stale one. The time check only runs when a new sample
        // arrives, so samples can wait longer than FLUSH_INTERVAL_MS when telemetry stops.
        if (pending.size >= BATCH_SIZE || flushCheckAt - lastFlushAt >= FLUSH_INTERVAL_MS) {
            flushPending()
            lastFlushAt = flushCheckAt
        }
    }

    suspend fun flushPending() {
        val batch: List<SampleEntity>
        pendingLock.withLock {
            // This returns from flushPending itself, so an empty buffer costs no DB call.
            if (pending.isEmpty()) return
            // The batch is copied and the buffer cleared under the lock, and the DB write happens
            // outside it. Samples arriving during a write join the next batch.
            batch = pending.toList()
            pending.clear()
        }
        // The buffer is already cleared, so a write that has started finishes even when the
        // collector is cancelled (the link replaced or dropped).
        withContext(NonCancellable) {
            try {
                dao.insertSamples(batch)
            } catch (e: Throwable) {
                // A DB error mid-recording drops this batch rather than crashing
                // the telemetry collector.
                Log.e(TAG, "sample flush failed; ${batch.size} samples lost", e)
            }
        }
    }

    /**
     * Download the node's on-flash log over Wi-Fi and import it as a session.
     * Returns the number of samples imported. When the node's clock is synced,
     * row timestamps are taken as real epoch times; otherwise they are
     * anchored to the phone clock via the node's reported uptime.
     */
    suspend fun importNodeLog(note: String = "Imported from node"): Result<Int> {
        val l = _link.value
        // Only a link that is a BulkLogSource can download the log, and over BLE it fails straight
        // away.
        if (l !is BulkLogSource) {
            return Result.failure(IllegalStateException("log download needs a Wi-Fi connection"))
        }
        val snapshot = _telemetry.value
        val nodeClockSet = snapshot?.synced == true
        val downloadedAtMs = System.currentTimeMillis()
        // Boot time in phone-clock terms, only used when the node's clock
        // isn't synced.
        val bootAtMs = downloadedAtMs - (snapshot?.up ?: 0L) * 1000L
        val sessionId = dao.insertSession(
            SessionEntity(
                nodeName = _config.value?.name ?: _link.value?.address ?: "kelvin",
                startedAt = downloadedAtMs,
                note = note, source = "import"
            )
        )
        val batch = mutableListOf<SampleEntity>()
        var earliestSampleMs = Long.MAX_VALUE
        var count = 0
        val result = l.downloadLog { line ->
            // Rows are "t,a_c,b_c,a_fault,b_fault" with t in seconds. Header
            // rows and lines that don't parse are skipped.
            if (line.startsWith("t,")) return@downloadLog
            val parts = line.split(',')
            if (parts.size < 5) return@downloadLog
            val tMs = parts[0].toLongOrNull() ?: return@downloadLog
            val timeMs = if (nodeClockSet) {
                // A synced node reports epoch seconds, so only the unit changes.
                tMs * 1000L
            } else {
                // Unsynced rows count seconds since boot, so they are placed after the boot time.
                // For example, with an uptime of 120 s and a download at 1,000,000 ms, boot is
                // 880,000 ms and a row with t=30 lands at 910,000 ms.
                bootAtMs + tMs * 1000L
            }
            if (timeMs < earliestSampleMs) earliestSampleMs = timeMs
            batch.add(SampleEntity(
                sessionId = sessionId,
                timeMs = timeMs,
                aC = parts[1].toDoubleOrNull(),
                bC = parts[2].toDoubleOrNull(),
                aFault = FAULT_NAMES.getOrElse(parts[3].toIntOrNull() ?: 4) { "unknown" },
                bFault = FAULT_NAMES.getOrElse(parts[4].toIntOrNull() ?: 4) { "unknown" }
            ))
            count++
            if (batch.size >= BATCH_SIZE) {
                // A copy is handed over because the list is cleared right after. Rows are written
                // every BATCH_SIZE lines, so a long log never sits in memory all at once.
                dao.insertSamples(batch.toList())
                batch.clear()
            }
        }
        // This writes the remainder shorter than BATCH_SIZE. It also runs before the failure
        // check, so those rows go with the session if the download failed.
        if (batch.isNotEmpty()) dao.insertSamples(batch.toList())
        if (result.isFailure) {
            // A failed download leaves no partial session behind.
            dao.deleteSession(sessionId)
            // This keeps the download's error and only swaps the success type to Int.
            return result.map { count }
        }
        // An empty log leaves no session. Otherwise the session starts at its earliest sample and
        // ends at the download time.
        if (count == 0) {
            dao.deleteSession(sessionId)
        } else {
            dao.setStart(sessionId, earliestSampleMs)
            dao.endSession(sessionId, downloadedAtMs)
        }
        return Result.success(count)
    }

    private companion object {
        const val TAG = "NodeRepository"
        const val BATCH_SIZE = 50
        const val FLUSH_INTERVAL_MS = 2_000L

        /** Fault names indexed by the firmware's fault code. */
        val FAULT_NAMES = listOf("ok", "open circuit", "short to GND", "short to Vcc", "no module")
    }
}
