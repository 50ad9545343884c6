/*
 * Shows one saved session with its title, start time and trace chart, plus buttons to export it as
 * CSV, delete it or go back. The session and trace come from the detail view model, and a status
 * message comes from the sessions view model. All three are collected with lifecycle awareness, so
 * the screen recomposes whenever any of them changes. Export goes through the system
 * create-document picker, and the sessions view model then writes to the location the user picks.
 */
package uk.co.beltebex.kelvin.ui.log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.beltebex.kelvin.ui.live.TraceChart

/**
 * The UK locale fixes the month abbreviations whatever the device language is, while the time is
 * shown in the device's default time zone.
 */
private val FORMAT = SimpleDateFormat("d MMM yyyy, HH:mm:ss", Locale.UK)

@Composable
fun SessionDetailScreen(
    sessionId: Long,
    onBack: () -> Unit,
    detailViewModel: SessionDetailViewModel = hiltViewModel(),
    sessionsViewModel: SessionsViewModel = hiltViewModel(),
) {
    val session by detailViewModel.session.collectAsStateWithLifecycle()
    val trace by detailViewModel.trace.collectAsStateWithLifecycle()
    val message by sessionsViewModel.message.collectAsStateWithLifecycle()

    // The document chosen by the user is passed to the view model, which writes the CSV export.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri -> if (uri != null) sessionsViewModel.export(sessionId, uri) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A non-blank note is used as the title, and a blank note falls back to nodeName or an
        // empty string. A null session or a null note gives "Session", so a null note never
        // reaches nodeName here.
        val title = session?.note?.ifBlank { session?.nodeName ?: "" } ?: "Session"
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The start time appears only once the session has loaded.
        session?.let {
            Text(
                FORMAT.format(Date(it.startedAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Card(Modifier.fillMaxWidth()) {
            TraceChart(
                trace,
                Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .padding(12.dp),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The suggested file name uses a non-blank note, then nodeName, then "kelvin",
            // followed by startedAt. For example, note "Brew" and startedAt 1700000000000 give
            // "Brew-1700000000000.csv". Before the session loads, the name is "kelvin-0.csv".
            Button(
                onClick = {
                    val name = session?.note?.ifBlank { null } ?: session?.nodeName ?: "kelvin"
                    exportLauncher.launch("$name-${session?.startedAt ?: 0L}.csv")
                },
            ) { Text("Export CSV") }
            // Navigation back happens straight after delete is requested, without waiting for it
            // to finish.
            OutlinedButton(onClick = {
                sessionsViewModel.delete(sessionId)
                onBack()
            }) { Text("Delete") }
            OutlinedButton(onClick = onBack) { Text("Back") }
        }
        // The message stays visible until Dismiss clears it through the view model.
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = sessionsViewModel::clearMessage) { Text("Dismiss") }
        }
    }
}
