/*
 * Robolectric tests of the session rules, run against the shared KelvinDao singleton and the view
 * models built on it. Each test first calls seed from SessionsTest.kt, which adds a finished live
 * session with three samples and an open imported session with none. The tests then check the
 * DAO's summary rows, the detail trace's thinning, the export error message and renaming.
 */
package uk.co.beltebex.kelvin.log

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.beltebex.kelvin.await
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.SampleEntity
import uk.co.beltebex.kelvin.data.db.SessionSummary
import uk.co.beltebex.kelvin.singleton
import uk.co.beltebex.kelvin.ui.log.SessionDetailViewModel
import uk.co.beltebex.kelvin.ui.log.SessionsViewModel

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val dao = singleton<KelvinDao>()
    private val sessions = SessionsViewModel(ApplicationProvider.getApplicationContext<Context>(), dao)

    @Test
    fun summaryCountsSamplesAndTakesEachChannelsExtremes() {
        val brew = seed(dao)
        // A's readings 20.0, 25.5 and 22.0 give 20.0 and 25.5. B's first sample has no reading, so
        // B's values come out as 30.0 and 31.5. The imported session starts a day later, is listed
        // first, and has zero samples and null extremes.
        assertEquals(
            listOf(
                SessionSummary(brew + 1, "kelvin-2", T0 + 86_400_000, null, "", "import", 0, null, null, null, null),
                SessionSummary(brew, "bench", T0, T0 + 150 * 60_000, "Brew", "live", 3, 20.0, 25.5, 30.0, 31.5),
            ),
            runBlocking { dao.sessions().first() },
        )
    }

    @Test
    fun traceKeepsEveryStepthSampleOfALongSession() {
        val id = seed(dao)
        runBlocking {
            // These add samples 3 until 4000 at one-second steps after the three seeded ones at 0,
            // 1 and 2 seconds. The session then holds 4000 samples one second apart.
            dao.insertSamples((3 until 4_000).map { SampleEntity(sessionId = id, timeMs = T0 + it * 1000L, aC = 1.0, bC = 2.0, aFault = "ok", bFault = "ok") })
        }
        val detail = SessionDetailViewModel(dao, SavedStateHandle(mapOf("id" to "$id")))
        // Collecting trace in the view model's own scope gives the flow a subscriber while await
        // polls its value until it is non-empty.
        detail.viewModelScope.launch { detail.trace.collect {} }
        val trace = await { detail.trace.value.takeIf { it.isNotEmpty() } }
        // 4000 samples cut to 2000 keeps every second one, so the first three times are T0,
        // T0+2000 and T0+4000.
        assertEquals(2_000, trace.size)
        assertEquals(listOf(T0, T0 + 2000, T0 + 4000), trace.take(3).map { it.t })
    }

    @Test
    fun exportThatCannotOpenItsFileSaysSo() {
        val id = seed(dao)
        // The directory does not exist, so opening the target file fails and the view model
        // reports it in message.
        sessions.export(id, Uri.fromFile(File("/no/such/dir/brew.csv")))
        assertTrue(await { sessions.message.value }.startsWith("Export failed: "))
    }

    @Test
    fun renameSetsTheNote() {
        val id = seed(dao)
        sessions.rename(id, "Stout")
        await { runBlocking { dao.session(id) }?.note?.takeIf { it == "Stout" } }
    }
}
