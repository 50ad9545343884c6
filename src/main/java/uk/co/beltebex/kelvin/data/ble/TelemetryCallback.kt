package uk.co.beltebex.kelvin.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlinx.coroutines.channels.ProducerScope
import uk.co.beltebex.kelvin.data.model.CompactTelemetry
import uk.co.beltebex.kelvin.data.model.Telemetry
import uk.co.beltebex.kelvin.data.net.LinkState

/**
 * The GATT callback of one [BleNodeLink]: moves its link state, turns on telemetry notifications,
 * completes its pending read and write, and sends each telemetry frame into [frames]. A compact
 * frame is widened with the last frame received.
 */
@SuppressLint("MissingPermission")
internal class TelemetryCallback(
    private val link: BleNodeLink,
    private val frames: ProducerScope<Telemetry>,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when {
            newState == BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
            newState == BluetoothProfile.STATE_DISCONNECTED -> {
                link._state.value =
                    if (status == BluetoothGatt.GATT_SUCCESS) LinkState.Idle else LinkState.Failed("GATT error $status")
                frames.channel.close()
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val telemetry = gatt.getService(BleNodeLink.SERVICE_UUID)?.getCharacteristic(BleNodeLink.TELEMETRY_UUID)
        if (status != BluetoothGatt.GATT_SUCCESS || telemetry == null) {
            link._state.value = LinkState.Failed("not a Kelvin node")
            return
        }
        gatt.setCharacteristicNotification(telemetry, true)
        // GATT runs one operation at a time, so the link counts as connected once this write is done.
        val cccd = telemetry.getDescriptor(BleNodeLink.CCCD_UUID)
            ?: return onDescriptorWrite(gatt, null, BluetoothGatt.GATT_SUCCESS)
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, enable)
        } else {
            @Suppress("DEPRECATION")
            run { cccd.value = enable; gatt.writeDescriptor(cccd) }
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor?, status: Int) {
        link._state.value = LinkState.Connected(System.currentTimeMillis())
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid != BleNodeLink.TELEMETRY_UUID) return
        val text = String(value)
        val frame = runCatching { link.json.decodeFromString(Telemetry.serializer(), text) }.getOrNull()
            ?: runCatching { link.json.decodeFromString(CompactTelemetry.serializer(), text).widen(link.lastFrame) }.getOrNull()
            ?: return
        link.lastFrame = frame
        frames.trySend(frame)
    }

    @Deprecated("Before API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
        onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        val pending = link.pendingRead ?: return
        link.pendingRead = null
        if (status == BluetoothGatt.GATT_SUCCESS) pending.complete(String(value))
        else pending.completeExceptionally(IllegalStateException("GATT read failed: $status"))
    }

    @Deprecated("Before API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        link.pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        link.pendingWrite = null
    }
}
