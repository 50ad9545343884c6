/*
 * Backs a settings screen for a node by passing through the repository's config and telemetry
 * flows and turning each user action into a coroutine call on NodeRepository. Setting edits become
 * small JSON objects holding only the changed keys, which are sent through patchConfig. Wi-Fi
 * scan, join, forget, log clearing and reboot go through named commands or joinWifi. Results reach
 * the UI through two state flows: the scanned network list and a one-line message, which the
 * screen resets with clearMessage. Each call launches its own coroutine in viewModelScope, so
 * results can land in any order.
 */
package uk.co.beltebex.kelvin.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.beltebex.kelvin.data.NodeRepository
import uk.co.beltebex.kelvin.data.model.AlarmConfig
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.ScanResultsEnvelope
import uk.co.beltebex.kelvin.data.model.ScannedNetwork
import uk.co.beltebex.kelvin.data.model.Telemetry

class SettingsViewModel @Inject constructor(
    private val repository: NodeRepository,
    private val json: Json,
) : ViewModel() {
    /**
     * This class never writes config or telemetry; after a join or forget it calls refreshConfig
     * on the repository instead.
     */
    val config: StateFlow<NodeConfig?> = repository.config
    val telemetry: StateFlow<Telemetry?> = repository.telemetry

    private val _networks = MutableStateFlow<List<ScannedNetwork>>(emptyList())
    val networks = _networks.asStateFlow()

    /**
     * Holds at most one string, so a newer result overwrites an unread one, and null means nothing
     * to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    // -- config patch helpers -------------------------------------------------
    fun setSampleMs(value: Long) = patch { put("sampleMs", value) }
    fun setLogEveryMs(value: Long) = patch { put("logEveryMs", value) }
    fun setSmoothing(value: Double) = patch { put("smoothing", value) }
    fun setBrightness(value: Int) = patch { put("brightness", value) }
    fun rename(name: String) = patch { put("name", name) }

    /** Sends one alarm channel's settings as a config patch. */
    fun setAlarm(alarm: AlarmConfig) = patch {
        put(
            "alarms",
            buildJsonArray {
                add(
                    buildJsonObject {
                        put("ch", alarm.ch)
                        put("enabled", alarm.enabled)
                        put("useHigh", alarm.useHigh)
                        put("useLow", alarm.useLow)
                        put("high", alarm.high)
                        put("low", alarm.low)
                    },
                )
            },
        )
    }

    // -- Wi-Fi ----------------------------------------------------------------
    fun scanWifi() {
        viewModelScope.launch {
            repository.command("wifi.scan")
                .onSuccess { data ->
                    val parsed = runCatching {
                        json.decodeFromJsonElement(ScanResultsEnvelope.serializer(), data)
                    }.getOrNull()
                    // No results yet means the node is still scanning
                    if (parsed?.networks.isNullOrEmpty()) {
                        _message.value = "Scanning — tap again in a few seconds"
                    }
                    // The list is replaced on every successful reply, so an empty or unreadable
                    // reply clears networks from an earlier scan.
                    _networks.value = parsed?.networks ?: emptyList()
                }
                .onFailure { _message.value = it.message }
        }
    }

    /** The node's AP hops to the router's channel when it joins a network on a
     *  different channel, so this phone's own connection may drop briefly. */
    fun joinWifi(ssid: String, password: String) {
        viewModelScope.launch {
            repository.joinWifi(ssid, password)
                .onSuccess {
                    // Reloading config after a successful join lets the config flow reflect the
                    // new network.
                    repository.refreshConfig()
                    _message.value = "Joining $ssid. The node's own access point will hop " +
                        "to the router's channel, so this connection may drop briefly."
                }
                .onFailure { _message.value = it.message }
        }
    }

    fun forgetWifi() {
        viewModelScope.launch {
            repository.command("wifi.forget")
                .onSuccess {
                    repository.refreshConfig()
                    _message.value = "Wi-Fi forgotten"
                }
                .onFailure { _message.value = it.message }
        }
    }

    fun clearNodeLog() {
        viewModelScope.launch {
            repository.command("log.clear")
                .onSuccess { _message.value = "Node log cleared" }
                .onFailure { _message.value = it.message }
        }
    }

    fun reboot() {
        // Both success and failure are ignored here, so a failed reboot shows no message.
        viewModelScope.launch { repository.command("reboot") }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Only failures set a message; a successful patch sets none.
     */
    private fun patch(build: JsonObjectBuilder.() -> Unit) {
        viewModelScope.launch {
            repository.patchConfig(buildJsonObject(build))
                .onFailure { _message.value = it.message }
        }
    }
}
