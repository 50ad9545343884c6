/*
 * Exposes one recorded session to the detail screen. The session row is loaded once into a state
 * flow, while samples are observed from the DAO, thinned to roughly MAX_POINTS and mapped to Trace
 * values.
 */
package uk.co.beltebex.kelvin.ui.log

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.SessionEntity
import uk.co.beltebex.kelvin.ui.live.Trace

/** Loads one session's metadata + samples. */
@HiltViewModel
class SessionDetailViewModel @Inject constructor(
    private val dao: KelvinDao,
    savedState: SavedStateHandle,
) : ViewModel() {

    /**
     * The route argument is parsed from a string, so "42" gives 42 and a missing or non-numeric
     * value gives 0.
     */
    private val sessionId: Long = savedState.get<String>("id")?.toLongOrNull() ?: 0L

    private val _session = MutableStateFlow<SessionEntity?>(null)
    val session: StateFlow<SessionEntity?> = _session

    /**
     * Starts as an empty list and keeps the DAO flow running for 5 seconds after the last
     * collector leaves.
     */
    val trace: StateFlow<List<Trace>> =
        dao.samples(sessionId)
            .map { list ->
                // decimate: keep every step-th sample so roughly MAX_POINTS remain
                val step = (list.size / MAX_POINTS).coerceAtLeast(1)
                // With 4,500 samples, step is 3 and 1,500 remain. With 3,100, step is 2 and 1,550
                // remain, so the count can exceed MAX_POINTS.
                list.filterIndexed { i, _ -> i % step == 0 }
                    .map { Trace(it.timeMs, it.aC, it.bC) }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Runs once, so session stays null until this load returns and is not refreshed
        // afterwards.
        viewModelScope.launch { _session.value = dao.session(sessionId) }
    }

    private companion object { const val MAX_POINTS = 1_500 }
}
