/*
 * Draws the live view from six state flows on LiveViewModel, each collected only while the
 * screen's lifecycle is at least started, so every new value recomposes the screen. While the link
 * is idle and no telemetry has arrived, ConnectScreen takes over and nothing else is drawn.
 * Otherwise a scrolling column shows, in order, the link banner, a schema warning, one card per
 * channel, the trend chart, the logging controls and any pending message. State only flows down
 * into the private composables, and every button hands its click back to a view model method
 * through a function reference.
 */
package uk.co.beltebex.kelvin.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.beltebex.kelvin.data.model.Channel
import uk.co.beltebex.kelvin.data.model.SCHEMA_VERSION
import uk.co.beltebex.kelvin.data.model.Telemetry
import uk.co.beltebex.kelvin.data.net.LinkState
import uk.co.beltebex.kelvin.ui.theme.ChannelA
import uk.co.beltebex.kelvin.ui.theme.ChannelB
import uk.co.beltebex.kelvin.ui.theme.FaultRed
import uk.co.beltebex.kelvin.ui.theme.ReadoutStyle

/**
 * Live readouts for both channels, the connection state, and recording.
 */
@Composable
fun LiveScreen(model: LiveViewModel = hiltViewModel()) {
    val telemetry   by model.telemetry.collectAsStateWithLifecycle()
    val linkState   by model.linkState.collectAsStateWithLifecycle()
    val history     by model.history.collectAsStateWithLifecycle()
    val active      by model.activeSession.collectAsStateWithLifecycle()
    val busy        by model.busy.collectAsStateWithLifecycle()
    val message     by model.message.collectAsStateWithLifecycle()

    // Both conditions must hold: if telemetry has already arrived, an Idle link still shows the
    // readouts under a "Not connected" banner. The early return skips building the scroll state
    // and the column.
    if (linkState is LinkState.Idle && telemetry == null) {
        ConnectScreen(model)
        return
    }

    val scroll = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LinkBanner(linkState, telemetry, onDisconnect = model::disconnect)

        // The delegated property cannot be smart-cast, so it is copied into a local before the
        // null checks and is then shared by the warning, channel cards and controls.
        val t = telemetry
        // A v of 0 never raises the warning, whatever compatible says; for example v = 3 with
        // compatible false shows the card naming 3 beside SCHEMA_VERSION.
        if (t != null && t.v != 0 && !t.compatible) {
            Card(colors = CardDefaults.cardColors(containerColor = FaultRed.copy(alpha = 0.18f))) {
                Text(
                    "This node speaks schema ${t.v}; the app expects $SCHEMA_VERSION. " +
                        "Update one of them.",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // With no telemetry both cards get null and fall into the fault branch, reading "no
        // reading".
        ChannelCard("CHANNEL A", t?.channelA, ChannelA)
        ChannelCard("CHANNEL B", t?.channelB, ChannelB)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Trend", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                TraceChart(history, modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp))
            }
        }

        // Phone recording counts as on whenever an active session exists; node recording is read
        // from the telemetry inside the controls.
        RecordingControls(
            telemetry = t,
            appRecording = active != null,
            busy = busy,
            onToggleApp = model::toggleAppRecording,
            onToggleNode = model::toggleNodeRecording,
            onImport = model::importNodeLog,
        )

        // A null message hides both the text and its Dismiss button; dismissing calls
        // clearMessage.
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = model::clearMessage) { Text("Dismiss") }
        }
    }
}

@Composable
private fun LinkBanner(state: LinkState, telemetry: Telemetry?, onDisconnect: () -> Unit) {
    // When connected, sta is checked before ble, so a node reporting both shows its IP. Failed
    // adds the reason it carries.
    val label = when (state) {
        is LinkState.Connected -> {
            val net = telemetry?.net
            when {
                net == null -> "Connected"
                net.sta -> "Connected · ${net.ip}"
                net.ble -> "Connected over Bluetooth"
                else    -> "Connected"
            }
        }
        LinkState.Connecting -> "Connecting…"
        is LinkState.Failed -> "Failed: ${state.reason}"
        LinkState.Idle -> "Not connected"
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // The firmware line appears only when fw is present and not empty.
            telemetry?.fw?.takeIf { it.isNotEmpty() }?.let {
                Text("firmware $it", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Disconnect is offered in every link state, including Idle and Failed.
        OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
    }
}

/**
 * One channel, one figure - and when there isn't one, the fault instead.
 */
@Composable
private fun ChannelCard(label: String, channel: Channel?, accent: Color) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = accent)
            Spacer(Modifier.height(4.dp))

            // A missing channel and a channel with no c both take the fault branch.
            val c = channel?.c
            if (c != null) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Rounds to one decimal using the default locale, so 21.46 shows as "21.5" and
                    // the decimal mark follows the device setting.
                    Text("%.1f".format(c), style = ReadoutStyle)
                    Text(" °C", fontSize = 20.sp, fontWeight = FontWeight.Light)
                }
                // The cold-junction line appears only when cj is present.
                channel.cj?.let {
                    Text(
                        "cold junction %.1f °C".format(it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // No figure - never substitute zero.
                Text("—", style = ReadoutStyle, color = FaultRed)
                // Shows the node's own fault text, or "no reading" when there is neither a channel
                // nor a fault.
                Text(
                    channel?.f ?: "no reading",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FaultRed,
                )
                // What to do about it, in words a hand can act on.
                Text(
                    faultHint(channel?.f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Matches the fault text exactly, so any other wording, or null, gives an empty string and the
 * hint line renders blank.
 */
private fun faultHint(fault: String?): String = when (fault) {
    "open circuit" -> "No probe fitted, or the thermocouple has failed open."
    "no module"    -> "Nothing answered on that chip select. Check the SPI wiring."
    "short to GND" -> "The probe is touching grounded metal — use an ungrounded probe."
    "short to Vcc" -> "Check the probe wiring polarity and the module's supply."
    else -> ""
}

@Composable
private fun RecordingControls(
    telemetry: Telemetry?,
    appRecording: Boolean,
    busy: Boolean,
    onToggleApp: () -> Unit,
    onToggleNode: () -> Unit,
    onImport: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Logging", style = MaterialTheme.typography.titleSmall)
            Text(
                "The node logs to its own flash so a run survives the phone walking away, but it " +
                    "only holds about a day. Recording here keeps the run for good.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the label depends on appRecording; whether to start or stop is decided in
                // onToggleApp.
                Button(onClick = onToggleApp) {
                    Text(if (appRecording) "Stop recording" else "Record on phone")
                }
                FilledTonalButton(onClick = onToggleNode) {
                    // Reads "Stop node log" only when the node reports rec as true; missing
                    // telemetry or a missing log block both show "Start node log".
                    Text(if (telemetry?.log?.rec == true) "Stop node log" else "Start node log")
                }
            }
            // The sample count and ring fill appear only when telemetry carries a log block.
            telemetry?.log?.let { l ->
                Text(
                    "Node holds ${l.n} samples · ${l.pct}% of its ring",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Import is disabled while busy, so it cannot be started twice, and a small
                // spinner sits beside it until busy clears.
                OutlinedButton(onClick = onImport, enabled = !busy) {
                    Text("Import node log")
                }
                if (busy) {
                    Spacer(Modifier.width(12.dp))
                    CircularProgressIndicator(modifier = Modifier.height(18.dp).width(18.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}
