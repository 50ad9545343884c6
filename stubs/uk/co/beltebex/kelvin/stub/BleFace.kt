/*
 * Stand-in for the Kelvin node (a device): its Bluetooth face. On Robolectric's Bluetooth shadows
 * it advertises the vendor service and serves it as the node's GATT server from a NodeState:
 * config reads answer with the node's config, config and command writes are applied to it, and
 * telemetry is notified each sampleMs, a full frame first and then compact ones.
 */
package uk.co.beltebex.kelvin.stub

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.CCCD_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.COMMAND_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.CONFIG_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.SERVICE_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.TELEMETRY_UUID

/**
 * Call [start] to advertise; the phone's scans then find [device], and connecting to it reaches
 * this GATT server. [drop] loses the link as a node out of range does. One central at a time.
 */
class BleFace(val state: NodeState = NodeState(), address: String = "C0:FF:EE:00:00:01") : Closeable {

    private val adapter = RuntimeEnvironment.getApplication()
        .getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    private val telemetry = BluetoothGattCharacteristic(
        TELEMETRY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0,
    ).apply { addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(telemetry)
        addCharacteristic(Endpoint(CONFIG_UUID, state::config, state::patchConfig))
        addCharacteristic(Endpoint(COMMAND_UUID, null, state::command))
    }

    // The radio's own thread: connections and notifications reach the app from here, and the
    // fields below are only touched on it.
    private val radio = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "stand-in-ble").apply { isDaemon = true }
    }
    private var gatt: BluetoothGatt? = null
    private var sent = 0

    fun start(): BleFace {
        val name = state.config()["name"]!!.jsonPrimitive.content
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { g -> radio.schedule({ accept(g) }, 50, TimeUnit.MILLISECONDS) }
        @Suppress("DEPRECATION")
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -52, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
        radio.schedule(::tick, sampleMs(), TimeUnit.MILLISECONDS)
        return this
    }

    /** The link is lost with [status] (8: the connection timed out), as when the node leaves range. */
    fun drop(status: Int = 8) {
        radio.submit {
            gatt = null
            shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED)
        }.get()
    }

    override fun close() {
        radio.shutdownNow()
    }

    private fun accept(g: BluetoothGatt) {
        shadowOf(g).addDiscoverableService(service)
        shadowOf(g).allowCharacteristicNotification(telemetry)
        telemetry.getDescriptor(CCCD_UUID).value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        sent = 0
        gatt = g
        shadowOf(g).notifyConnection(device.address)
    }

    /** Notifies one frame while the central has notifications on, then waits the current sampleMs. */
    private fun tick() {
        try {
            // The central is gone once the app disconnects or the link drops.
            val g = gatt?.takeIf { shadowOf(it).isConnected }
            state.ble = g != null
            val on = telemetry.getDescriptor(CCCD_UUID).value
                .contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (g != null && on) {
                val frame = if (sent++ % FULL_EVERY == 0) state.telemetry() else state.compactTelemetry()
                shadowOf(g).gattCallback.onCharacteristicChanged(g, telemetry, frame.toString().toByteArray())
            }
        } finally {
            if (!radio.isShutdown) runCatching { radio.schedule(::tick, sampleMs(), TimeUnit.MILLISECONDS) }
        }
    }

    private fun sampleMs(): Long = state.config()["sampleMs"]?.jsonPrimitive?.longOrNull ?: 500L

    /** Flags, the vendor service's 128-bit UUID (little-endian) and the node's name. */
    private fun advertisement(name: String): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        val text = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((text.size + 1).toByte(), 0x09) + text
    }

    /** A characteristic that reads from [read] (when given) and applies every write to [write]. */
    private class Endpoint(
        uuid: UUID,
        private val read: (() -> JsonObject)?,
        private val write: (JsonObject) -> Result<JsonObject>,
    ) : BluetoothGattCharacteristic(
        uuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or (if (read != null) PROPERTY_READ else 0),
        PERMISSION_WRITE or (if (read != null) PERMISSION_READ else 0),
    ) {
        override fun getValue(): ByteArray? = read?.invoke()?.toString()?.toByteArray()

        override fun setValue(value: ByteArray?): Boolean {
            val body = runCatching { Json.parseToJsonElement(String(value!!)) as JsonObject }.getOrNull()
            return body != null && write(body).isSuccess
        }
    }

    private companion object {
        /** Every FULL_EVERY-th frame is a full one; those between are compact. */
        const val FULL_EVERY = 5
    }
}
