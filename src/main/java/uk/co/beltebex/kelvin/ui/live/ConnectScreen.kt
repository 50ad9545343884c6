package uk.co.beltebex.kelvin.ui.live

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.beltebex.kelvin.data.net.NodeDiscovery

/**
 * Where the node's access point is reached; the system property points it elsewhere, e.g. at a
 * stand-in node on this machine.
 */
private fun softApAddress(): String = System.getProperty("kelvin.softap.address") ?: NodeDiscovery.SOFTAP_ADDRESS

/**
 * Offers every way to reach a node: the last one used, the ones found on the network, the node's
 * own access point, and a Bluetooth scan.
 */
@Composable
fun ConnectScreen(model: LiveViewModel) {
    val lastNode by model.lastNode.collectAsStateWithLifecycle()
    val discovered by model.discovered.collectAsStateWithLifecycle()
    val bleNodes by model.bleNodes.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val autoRecord by model.autoRecord.collectAsStateWithLifecycle()
    // The scan starts once the Bluetooth permissions were answered; a refusal shows in the scan's
    // own failure message.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { model.startBleScan() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Connect to a node", style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth().toggleable(autoRecord, onValueChange = model::setAutoRecord),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Record on phone once connected", Modifier.weight(1f))
            Switch(autoRecord, null)
        }
        lastNode?.let { address ->
            Button(onClick = { model.connect(address) }, Modifier.fillMaxWidth()) {
                Text("Last node · $address")
            }
        }
        Text("On this network", style = MaterialTheme.typography.labelMedium)
        if (discovered.isEmpty()) {
            Text("Looking for nodes…", style = MaterialTheme.typography.bodySmall)
        }
        discovered.forEach { node ->
            OutlinedButton(onClick = { model.connect(node.address) }, Modifier.fillMaxWidth()) {
                Text(node.name + " · " + node.address + (node.firmware?.let { " · firmware $it" } ?: ""))
            }
        }
        val ap = softApAddress()
        OutlinedButton(onClick = { model.connect(ap) }, Modifier.fillMaxWidth()) {
            Text("Node's access point · $ap")
        }
        Text("Bluetooth", style = MaterialTheme.typography.labelMedium)
        OutlinedButton(
            onClick = {
                permissions.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
            },
            Modifier.fillMaxWidth(),
        ) { Text("Scan for Bluetooth nodes") }
        bleNodes.forEach { node ->
            OutlinedButton(onClick = { model.connectBle(node.device) }, Modifier.fillMaxWidth()) {
                Text("${node.name} · ${node.rssi} dBm")
            }
        }
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = model::clearMessage) { Text("Dismiss") }
        }
    }
}
