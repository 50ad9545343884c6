/*
 * Exposes a connected node's live telemetry to the UI, along with the network and Bluetooth nodes
 * found nearby and a capped chart history. Repository flows pass straight through. Settings and
 * discovery flows become StateFlows that stay active while observed and for five seconds after. A
 * collector started in init appends each non-null sample to the history, and both connect calls
 * clear it first. Actions run in viewModelScope and report their outcome through message, which
 * the UI resets with clearMessage.
 */
package uk.co.beltebex.kelvin.ui.live

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.kelvin.data.AppSettings
import uk.co.beltebex.kelvin.data.NodeRepository
import uk.co.beltebex.kelvin.data.ble.BleNode
import uk.co.beltebex.kelvin.data.ble.BleScanner
import uk.co.beltebex.kelvin.data.model.Telemetry
import uk.co.beltebex.kelvin.data.net.DiscoveredNode
import uk.co.beltebex.kelvin.data.net.LinkState
import uk.co.beltebex.kelvin.data.net.NodeDiscovery
import uk.co.beltebex.kelvin.data.net.NodeLink

/** Holds available nodes and the rolling chart history. */
class LiveViewModel @Inject constructor(
    private val repository: NodeRepository,
    private val discovery: NodeDiscovery,
    private val bleScanner: BleScanner,
    private val settings: AppSettings,
) : ViewModel() {

    private companion object {
        /** Maximum number of points kept in the chart history. */
        const val HISTORY_POINTS = 1200
    }

    val telemetry: StateFlow<Telemetry?> = repository.telemetry
    val linkState: StateFlow<LinkState> = repository.linkState
    val link: StateFlow<NodeLink?> = repository.link
    val activeSession: StateFlow<Long?> = repository.activeSession

    /** Last-connected node. */
    val lastNode: StateFlow<String?> = settings.lastNode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Whether a node's link coming up starts recording on this phone. */
    val autoRecord: StateFlow<Boolean> = settings.autoRecord
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * If discovery fails, the flow emits an empty list and stops, so no nodes are shown until it
     * is collected again.
     */
    val discovered: StateFlow<List<DiscoveredNode>> = discovery.discover()
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _bleNodes = MutableStateFlow<List<BleNode>>(emptyList())
    val bleNodes = _bleNodes.asStateFlow()

    /** Newest points appended here as telemetry arrives. */
    private val _history = MutableStateFlow<List<Trace>>(emptyList())
    val history: StateFlow<List<Trace>> = _history.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    init {
        viewModelScope.launch {
            repository.telemetry.collect { t ->
                val point = t ?: return@collect
                // The timestamp is the phone's clock when the sample arrives. A missing channel
                // becomes a null value in the trace rather than dropping the point.
                val trace = Trace(System.currentTimeMillis(), point.channelA?.c, point.channelB?.c)
                // Only the newest HISTORY_POINTS entries are kept: when the list already holds
                // 1200 traces, appending one drops the oldest. Each append builds a new list, so
                // observers see a new value.
                _history.value = (_history.value + trace).takeLast(HISTORY_POINTS)
            }
        }
    }

    fun startBleScan() {
        viewModelScope.launch {
            // Every call launches another collector. Each scan result replaces the whole device
            // list, and an error is reported through message.
            bleScanner.scan().catch { e -> _message.value = "Bluetooth scan failed: ${e.message}" }
                .collect { _bleNodes.value = it }
        }
    }

    fun connect(address: String) {
        // The history is cleared before connecting so that points from the previous node are not
        // charted with the new one.
        _history.value = emptyList()
        repository.connectHttp(address)
    }

    fun connectBle(device: BluetoothDevice) {
        _history.value = emptyList()
        repository.connectBle(device)
    }

    fun disconnect() = repository.disconnect()

    fun setAutoRecord(enabled: Boolean) {
        viewModelScope.launch { settings.setAutoRecord(enabled) }
    }

    fun toggleAppRecording() {
        viewModelScope.launch {
            // The choice uses activeSession as it stands when the coroutine runs.
            if (activeSession.value != null) {
                repository.stopRecording()
                _message.value = "Session saved"
            } else {
                repository.startRecording()
                _message.value = "Recording to this phone"
            }
        }
    }

    fun toggleNodeRecording() {
        // This is read before launching. Missing telemetry or log data counts as not recording, so
        // the toggle then asks the node to start logging.
        val recording = telemetry.value?.log?.rec == true
        viewModelScope.launch {
            repository.setNodeLogging(!recording).onFailure { e ->
                _message.value = e.message
            }
        }
    }

    fun importNodeLog() {
        viewModelScope.launch {
            // busy stays true from the start of the import until its result has been turned into a
            // message.
            _busy.value = true
            repository.importNodeLog()
                .onSuccess { n -> _message.value = "Imported $n samples" }
                .onFailure { e -> _message.value = "Import failed: ${e.message}" }
            _busy.value = false
        }
    }

    fun clearMessage() { _message.value = null }
}
