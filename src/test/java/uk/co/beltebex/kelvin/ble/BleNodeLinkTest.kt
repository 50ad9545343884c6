/*
 * Drives BleNodeLink directly, with no UI, against BleFace and against a bare Robolectric
 * Bluetooth device. The first test checks that a compact telemetry frame is widened with fields
 * from the full frame before it, and that the link returns to idle once its only collector stops.
 * The second checks that a config read with no answer ends in a timeout failure.
 */
package uk.co.beltebex.kelvin.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.data.ble.BleNodeLink
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.CONFIG_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.SERVICE_UUID
import uk.co.beltebex.kelvin.data.ble.BleNodeLink.Companion.TELEMETRY_UUID
import uk.co.beltebex.kelvin.data.net.LinkState
import uk.co.beltebex.kelvin.stub.BleFace
import uk.co.beltebex.kelvin.stub.NodeState

@RunWith(RobolectricTestRunner::class)
class BleNodeLinkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun compactFrameIsWidenedWithTheLastFullOne() = runBlocking {
        val node = BleFace(NodeState(faultB = "open circuit")).start()
        val link = BleNodeLink(app, node.device, Json)
        // The node sends a full frame and then a compact one. take(2) stops collecting after those
        // two.
        val (full, compact) = link.telemetry.take(2).toList()
        node.close()
        // The collector stopping released the link.
        assertEquals(LinkState.Idle, link.state.value)
        // Firmware, network and cold-junction values are not in the compact frame, so they are
        // carried over from the full one.
        assertEquals("1.4.2", compact.fw)
        assertEquals(full.net, compact.net)
        assertEquals(full.ch.map { it.cj }, compact.ch.map { it.cj })
        // Fault texts come from the compact frame itself, so B still carries the fault the node
        // was set up with.
        assertEquals(listOf("ok", "open circuit"), compact.ch.map { it.f })
        // A faulted channel has a null reading rather than one carried over.
        assertNull(compact.channelB?.c)
    }

    @Test
    fun configReadThatGetsNoAnswerFails() = runTest {
        // A node whose GATT server never answers a read: its config characteristic holds no value.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02")
        // Runs when the link connects. It offers the service with a telemetry and a config
        // characteristic and reports the connection, but nothing ever answers a read.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(SERVICE_UUID, SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(TELEMETRY_UUID, PROPERTY_NOTIFY, 0))
                addCharacteristic(BluetoothGattCharacteristic(CONFIG_UUID, PROPERTY_READ, PERMISSION_READ))
            })
            shadowOf(gatt).notifyConnection(device.address)
        }
        val link = BleNodeLink(app, device, Json)
        // Collecting telemetry holds the link open during readConfig. backgroundScope cancels that
        // collection when the test ends.
        backgroundScope.launch { link.telemetry.collect {} }
        assertEquals("config read timed out", link.readConfig().exceptionOrNull()?.message)
    }
}
