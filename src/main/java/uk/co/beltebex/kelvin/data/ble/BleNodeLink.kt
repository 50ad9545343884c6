/*
 * Connects to one BLE node and exposes its telemetry, config and command operations, with the
 * suspending ones returning Result. Collecting the telemetry flow opens the GATT connection and
 * stores the handle in gatt. Every later read or write looks up its characteristic through that
 * handle, so config and command calls need a collector to be active. Each primitive stores a
 * CompletableDeferred in a shared field, starts the GATT operation, and suspends until the
 * callback completes it or the timeout passes. close disconnects and returns the state to Idle.
 */
package uk.co.beltebex.kelvin.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.Telemetry
import uk.co.beltebex.kelvin.data.net.LinkState
import uk.co.beltebex.kelvin.data.net.NodeLink
import uk.co.beltebex.kelvin.data.net.Transport

/**
 * BLE implementation of [NodeLink].
 *
 * Talks to a single node over the vendor GATT service [SERVICE_UUID] with
 * Telemetry, Command and Config characteristics. Payloads are JSON objects,
 * encoded with the shared [json] at the GATT boundary.
 *
 * One read and one write can be in flight at a time, tracked by [pendingRead] /
 * [pendingWrite] and completed from the GATT callback.
 */
class BleNodeLink(
    private val context: Context,
    private val device: BluetoothDevice,
    internal val json: Json,
) : NodeLink {

    override val transport: Transport = Transport.BLE
    /**
     * Mutable backing for state, internal so other code in the module can set it; it starts at
     * Idle and becomes Connecting when a collector starts.
     */
    internal val _state = MutableStateFlow<LinkState>(LinkState.Idle)
    override val state: StateFlow<LinkState> = _state

    private var gatt: BluetoothGatt? = null

    // In-flight GATT operations — completed from the callback, await with a timeout.
    internal var pendingRead: CompletableDeferred<String>? = null
    internal var pendingWrite: CompletableDeferred<Boolean>? = null
    // Last telemetry frame received.
    internal var lastFrame: Telemetry? = null

    @SuppressLint("MissingPermission")
    override val telemetry: Flow<Telemetry> = callbackFlow {
        _state.value = LinkState.Connecting
        val callback = TelemetryCallback(this@BleNodeLink, this)
        // With autoConnect false this is a direct connection attempt, and TRANSPORT_LE forces the
        // LE transport on dual-mode devices. The handle is kept so the primitives and close can
        // use it.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // A stopped collector releases the link. A failure the callback reported stays the state.
        awaitClose {
            val failure = _state.value as? LinkState.Failed
            this@BleNodeLink.close()
            failure?.let { _state.value = it }
        }
    }

    /**
     * Prefers the device name and falls back to the hardware address when the name is null.
     */
    override val address: String get() = device.name ?: device.address

    override suspend fun readConfig(): Result<NodeConfig> = runCatching {
        // The repository reads the config as soon as it adopts the link, so wait for the services.
        withTimeoutOrNull(GATT_TIMEOUT_MS) { state.first { it is LinkState.Connected } }
        // A null here can mean a missing characteristic, a refused start or a timeout. Throwing
        // turns each of these, like any decode error, into Result.failure through runCatching.
        val raw = readCharacteristic(CONFIG_UUID)
            ?: throw IllegalStateException("config read timed out")
        json.decodeFromString(NodeConfig.serializer(), raw)
    }

    override suspend fun writeConfig(patch: JsonObject): Result<NodeConfig> = runCatching {
        // A refused or timed-out write fails here instead of reading back the unchanged config.
        if (!writeCharacteristic(CONFIG_UUID, json.encodeToString(JsonObject.serializer(), patch))) {
            throw IllegalStateException("config write failed")
        }
        // Read back what the node now holds.
        val raw = readCharacteristic(CONFIG_UUID)
            ?: throw IllegalStateException("config read-back timed out")
        json.decodeFromString(NodeConfig.serializer(), raw)
    }

    override suspend fun command(name: String, args: JsonObject?): Result<JsonObject> = runCatching {
        val body = buildJsonObject {
            put("cmd", name)
            // Later puts replace earlier ones, so name "reboot" with args {"delay":5} gives
            // {"cmd":"reboot","delay":5}, while an args key "cmd" would replace the name.
            args?.forEach { (k, v) -> put(k, v) }
        }
        val ok = writeCharacteristic(COMMAND_UUID, json.encodeToString(JsonObject.serializer(), body))
        // The reply only reports that the write completed, {"ok":true}. A refused start or a
        // timeout fails, as the config write does.
        if (!ok) throw IllegalStateException("command write failed")
        buildJsonObject { put("ok", ok) }
    }

    override fun close() {
        // runCatching stops an exception from disconnect or close from skipping the reset of gatt
        // and state below.
        runCatching {
            gatt?.disconnect()
            gatt?.close()
        }
        gatt = null
        _state.value = LinkState.Idle
    }

    // -- GATT primitives -------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private suspend fun readCharacteristic(uuid: UUID): String? {
        val characteristic = characteristic(uuid) ?: return null
        // The deferred is stored before the read starts so the callback, which may fire at any
        // time after that, can find it.
        val deferred = CompletableDeferred<String>().also { pendingRead = it }
        val started = gatt?.readCharacteristic(characteristic) ?: false
        // When the read cannot start (gatt is null or the call returns false), the slot is cleared
        // and null is returned without waiting.
        if (!started) { pendingRead = null; return null }
        return withTimeoutOrNull(GATT_TIMEOUT_MS) { deferred.await() }
    }

    @SuppressLint("MissingPermission")
    private suspend fun writeCharacteristic(uuid: UUID, payload: String): Boolean {
        val characteristic = characteristic(uuid) ?: return false
        val deferred = CompletableDeferred<Boolean>().also { pendingWrite = it }
        val bytes = payload.toByteArray()
        // On API 33 and above the overload takes the bytes and returns a status code. Older
        // versions set the value on the characteristic and use the Boolean overload.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeCharacteristic(
                characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.value = bytes
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                gatt?.writeCharacteristic(characteristic) ?: false
            }
        }
        if (!started) { pendingWrite = null; return false }
        // A timeout and a callback that completes with false both give false.
        return withTimeoutOrNull(GATT_TIMEOUT_MS) { deferred.await() } ?: false
    }

    /**
     * Returns null when gatt is null and when the service or characteristic is not found, and the
     * warning is logged in every one of these cases.
     */
    private fun characteristic(uuid: UUID): BluetoothGattCharacteristic? =
        gatt?.getService(SERVICE_UUID)?.getCharacteristic(uuid).also {
            if (it == null) Log.w(TAG, "characteristic $uuid missing")
        }

    companion object {
        private const val TAG = "BleNodeLink"
        /**
         * Upper bound each primitive waits for its callback: a read that runs out returns null,
         * and a write returns false.
         */
        private const val GATT_TIMEOUT_MS = 5_000L

        // Vendor service and its characteristics.
        val SERVICE_UUID: UUID = UUID.fromString("b1a0f000-5f3a-4a1e-9c2d-2f9b7d4c0001")
        val TELEMETRY_UUID: UUID = UUID.fromString("b1a0f000-5f3a-4a1e-9c2d-2f9b7d4c0002")
        val COMMAND_UUID: UUID = UUID.fromString("b1a0f000-5f3a-4a1e-9c2d-2f9b7d4c0003")
        val CONFIG_UUID: UUID = UUID.fromString("b1a0f000-5f3a-4a1e-9c2d-2f9b7d4c0004")

        // Standard Client Characteristic Configuration Descriptor (enables notify).
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
