/*
 * Keeps a live list of saved sessions and runs delete, rename and CSV export as coroutines in the
 * view-model scope. Export pages through a session's samples on the IO dispatcher and writes one
 * row per sample to a stream opened from the chosen URI. Its outcome reaches message, which the UI
 * reads and resets with clearMessage.
 */
package uk.co.beltebex.kelvin.ui.log

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.SessionSummary

/**
 * Owns the saved-session list and the export-to-CSV operation.
 */
class SessionsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: KelvinDao,
) : ViewModel() {

    /**
     * The DAO query stays collected until five seconds after the last subscriber leaves, so a
     * brief configuration change does not restart it; readers see an empty list before the first
     * emission.
     */
    val sessions: StateFlow<List<SessionSummary>> =
        dao.sessions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun delete(id: Long) {
        // The DAO call's outcome is not reported through message.
        viewModelScope.launch { dao.deleteSession(id) }
    }

    fun rename(id: Long, note: String) {
        viewModelScope.launch { dao.setNote(id, note) }
    }

    /** Export a session's samples as CSV to [target]. */
    fun export(sessionId: Long, target: Uri) {
        viewModelScope.launch {
            // Any exception in the block, including the unopenable-file error, becomes a failure
            // shown as text.
            runCatching {
                withContext(Dispatchers.IO) {
                    // Formats in the default time zone with a fixed UK locale.
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                    // A null stream passes through the safe calls to the elvis, which throws; use
                    // closes and flushes the writer even if a row write throws.
                    context.contentResolver.openOutputStream(target)
                        ?.bufferedWriter()
                        ?.use { out ->
                            out.appendLine("timestamp,epoch_ms,chA_C,chB_C,faultA,faultB")
                            var offset = 0
                            val total = dao.sampleCount(sessionId)
                            while (offset < total) {
                                // For example, 4,500 samples are read at offsets 0, 2,000 and
                                // 4,000, in pages of 2,000, 2,000 and 500 rows.
                                val page = dao.samplePage(sessionId, PAGE, offset)
                                // Without this, an empty page would leave offset unchanged and
                                // loop forever.
                                if (page.isEmpty()) break
                                for (s in page) {
                                    // A null reading becomes an empty CSV field.
                                    out.append(fmt.format(Date(s.timeMs))).append(',')
                                        .append(s.timeMs.toString()).append(',')
                                        .append(s.aC?.toString() ?: "").append(',')
                                        .append(s.bC?.toString() ?: "").append(',')
                                        .append(s.aFault).append(',')
                                        .append(s.bFault).append('\n')
                                }
                                offset += page.size
                            }
                            // This count, taken before paging, becomes the success message's
                            // number.
                            total
                        }
                        ?: error("could not open the chosen file")
                }
            }.onSuccess { count ->
                _message.value = "Exported $count samples"
            }.onFailure { e ->
                _message.value = "Export failed: ${e.message}"
            }
        }
    }

    fun clearMessage() { _message.value = null }

    private companion object {
        // Number of samples fetched per page during export.
        const val PAGE = 2_000
    }
}
