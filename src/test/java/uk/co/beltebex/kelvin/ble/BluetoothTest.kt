/*
 * Runs MainActivity with Bluetooth scan and connect permissions granted, and drives the Bluetooth
 * path through the UI. One test scans and ignores a device that is not a node. It then connects to
 * a BleFace node over GATT, starts its log and fails to import it. Next it renames the node
 * through SettingsViewModel and sees the link drop. The other test makes the shadow scanner report
 * a failure and checks the message shown.
 */
package uk.co.beltebex.kelvin.ble

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.MainActivity
import uk.co.beltebex.kelvin.click
import uk.co.beltebex.kelvin.stub.BleFace
import uk.co.beltebex.kelvin.stub.NodeState
import uk.co.beltebex.kelvin.ui.settings.SettingsViewModel
import uk.co.beltebex.kelvin.waitForText

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, because compose.activity exists only after the rule has
     * launched it.
     */
    private val adapter get() = compose.activity.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Runs after the rule has started the activity but before any test taps Scan.
     */
    @Before
    fun grant() = shadowOf(compose.activity.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    @Test
    fun scansConnectsAndRunsTheNodeOverGatt() {
        // A node off any Wi-Fi network, and a tag nearby that advertises only its name.
        val node = BleFace(NodeState().apply { command(buildJsonObject { put("cmd", "wifi.forget") }) }).start()
        val tag = ScanRecord.parseFromBytes(byteArrayOf(4, 0x09) + "tag".toByteArray())
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:09"), tag, -60, 0))
        compose.click("Scan for Bluetooth nodes")
        // The named tag must not be listed at all; only the node's row may appear.
        compose.onAllNodesWithText("tag", substring = true).assertCountEquals(0)
        compose.click("kelvin · -52 dBm")
        compose.waitForText("Connected over Bluetooth")
        // One reading in °C per channel.
        compose.onAllNodesWithText(" °C").assertCountEquals(2)
        compose.click("Start node log")
        compose.waitForText("Stop node log")
        compose.click("Import node log")
        // The log can be started over Bluetooth, but importing it fails with the reason that it
        // needs Wi-Fi.
        compose.waitForText("Import failed: log download needs a Wi-Fi connection")
        // This is the activity-scoped instance the Settings screen would get, so the rename goes
        // through the live Bluetooth link.
        val settings = ViewModelProvider(compose.activity)[SettingsViewModel::class.java]
        // Waits until the config has been read over GATT, so the rename starts from the node's
        // current name.
        compose.waitUntil(5_000) { settings.config.value?.name == "kelvin" }
        settings.rename("shed")
        compose.waitUntil(5_000) { settings.config.value?.name == "shed" }
        // Checks that the node itself stored the new name, not only the view model.
        assertEquals("shed", node.state.config()["name"]!!.jsonPrimitive.content)
        node.drop()
        // drop() ends the connection from the node's side, and the screen reports the GATT status
        // it got.
        compose.waitForText("Failed: GATT error 8")
        node.close()
    }

    @Test
    fun failedScanSaysWhy() {
        compose.click("Scan for Bluetooth nodes")
        // The shadow scanner holds the callback the scan registered. Calling it with the
        // internal-error code, 3, fails the scan.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        compose.waitForText("Bluetooth scan failed: error 3")
    }
}
