/*
 * Shows the sessions held in the view model's flow. When there are none it shows a centred hint,
 * and otherwise a lazy column of clickable cards that pass the tapped session's id to onOpen. Each
 * card shows the note, or the node name when the note is blank. It adds the start time with a
 * duration suffix, then a line with the sample count, an import marker and optional A and B
 * maxima.
 */
package uk.co.beltebex.kelvin.ui.log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import uk.co.beltebex.kelvin.data.db.SessionSummary

/**
 * The locale is fixed to the UK, so month abbreviations do not follow the device locale.
 */
private val FORMAT = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK)

@Composable
fun SessionsScreen(onOpen: (Long) -> Unit, model: SessionsViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below started, and the last list is kept.
    val sessions by model.sessions.collectAsStateWithLifecycle()

    if (sessions.isEmpty()) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "No sessions yet.\nRecord one from the Live tab, or import the node's log.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Returning here keeps the empty-state hint and the list from both being composed.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keying by id keeps each card's item state tied to its session when the list changes.
        items(sessions, key = { it.id }) { s ->
            SessionCard(s) { onOpen(s.id) }
        }
    }
}

@Composable
private fun SessionCard(s: SessionSummary, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp)) {
            Text(
                text = s.note.ifBlank { s.nodeName },
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = FORMAT.format(Date(s.startedAt)) + durationSuffix(s),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = buildString {
                    append("${s.sampleCount} samples")
                    if (s.source == "import") append(" · imported")
                    // A null maximum leaves that reading out, and a present one shows one decimal,
                    // e.g. 21.46 becomes "21.5".
                    s.maxA?.let { append(" · A max ${"%.1f".format(it)}°C") }
                    s.maxB?.let { append(" · B max ${"%.1f".format(it)}°C") }
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

private fun durationSuffix(s: SessionSummary): String {
    // A null end time marks a session still recording.
    val end = s.endedAt ?: return " · still recording"
    // Integer division truncates, so 119,999 ms gives 1 min and 150 minutes shows as "2h 30m".
    val minutes = (end - s.startedAt) / 60_000
    return when {
        minutes < 1 -> " · under a minute"
        minutes < 60 -> " · $minutes min"
        else -> " · ${minutes / 60}h ${minutes % 60}m"
    }
}
