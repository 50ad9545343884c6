/*
 * Shared fixtures and Compose UI tests for the sessions screens of MainActivity. seed writes two
 * sessions straight into the KelvinDao singleton and returns the finished one's id.
 * SessionRulesTest reuses both T0 and seed. The tests click through the Sessions tab and wait for
 * text to appear, because the UI updates from the database asynchronously. They check the listing,
 * the detail screen, deletion with its samples, and CSV export through the shadowed document
 * picker.
 */
package uk.co.beltebex.kelvin.log

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.MainActivity
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.SampleEntity
import uk.co.beltebex.kelvin.data.db.SessionEntity
import uk.co.beltebex.kelvin.singleton
import uk.co.beltebex.kelvin.waitForText

/**
 * A fixed start instant, so that the listed dates and the exported epoch_ms are predictable; the
 * listing shows it under "Nov 2023, ".
 */
internal const val T0 = 1_700_000_000_000L

/** A finished live session "Brew" (3 samples) and an imported one still open with none. */
internal fun seed(dao: KelvinDao): Long = runBlocking {
    // 150 * 60_000 ms is 2 h 30 min, which the list shows as " · 2h 30m".
    val brew = dao.insertSession(SessionEntity(nodeName = "bench", startedAt = T0, endedAt = T0 + 150 * 60_000, note = "Brew"))
    // There are three samples one second apart. The first has no B reading, so its B fault is
    // "open circuit", and the export test reads that back.
    dao.insertSamples(listOf(20.0 to null, 25.5 to 30.0, 22.0 to 31.5).mapIndexed { i, (a, b) ->
        SampleEntity(sessionId = brew, timeMs = T0 + i * 1000, aC = a, bC = b, aFault = "ok", bFault = if (b == null) "open circuit" else "ok")
    })
    // With no endedAt the session is listed as still recording, and with source "import" it is
    // shown as imported.
    dao.insertSession(SessionEntity(nodeName = "kelvin-2", startedAt = T0 + 86_400_000, source = "import"))
    brew
}

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val dao get() = singleton<KelvinDao>()

    /**
     * Waits for the title, opens it, then waits for the detail screen's Export CSV button, so
     * callers continue only once the detail is shown.
     */
    private fun open(title: String) {
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.waitForText("Export CSV")
    }

    @Test
    fun listsEachSessionWithItsSummaryAndOpensIt() {
        compose.onNodeWithText("Sessions").performClick()
        compose.waitForText("No sessions yet.")
        seed(dao)
        compose.waitForText("Brew")
        // Both start dates (T0 and a day later) fall in November 2023, so exactly two rows match.
        compose.onAllNodesWithText("Nov 2023, ", substring = true).assertCountEquals(2)
        for (text in listOf(" · 2h 30m", "3 samples · A max 25.5°C · B max 31.5°C",
            "kelvin-2", " · still recording", "0 samples · imported")) {
            compose.onNodeWithText(text, substring = true).assertExists()
        }
        open("Brew")
    }

    @Test
    fun detailShowsTheTraceAndDeletesTheSessionWithItsSamples() {
        val brew = seed(dao)
        compose.onNodeWithText("Sessions").performClick()
        open("Brew")
        compose.waitForText("Nov 2023, ")
        // The placeholder disappears once the trace has loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Waiting for samples").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Back").performClick()
        open("Brew")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("kelvin-2")
        // The row is deleted asynchronously, so the test polls the DAO until it is gone before
        // checking that its samples went too.
        compose.waitUntil(5_000) { runBlocking { dao.session(brew) } == null }
        compose.onNodeWithText("Brew").assertDoesNotExist()
        assertEquals(0, runBlocking { dao.sampleCount(brew) })
    }

    @Test
    fun exportsTheSessionToThePickedFile() {
        seed(dao)
        compose.onNodeWithText("Sessions").performClick()
        open("Brew")
        compose.onNodeWithText("Export CSV").performClick()
        compose.waitForIdle()
        // Clicking Export CSV starts a create-document activity for result, which the activity's
        // shadow records.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The suggested file name is the note, a hyphen and the start time in epoch ms.
        assertEquals("Brew-$T0.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File.createTempFile("brew", ".csv").apply { deleteOnExit() }
        // Returning RESULT_OK with the temp file's Uri makes the app write the CSV there.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForText("Exported 3 samples")
        val lines = file.readLines()
        assertEquals("timestamp,epoch_ms,chA_C,chB_C,faultA,faultB", lines[0])
        // The header plus one line per sample gives 4 lines.
        assertEquals(4, lines.size)
        // Only the first column, a formatted timestamp, is dropped. The rest is epoch ms, A 20.0,
        // an empty B and both fault names.
        assertEquals(",$T0,20.0,,ok,open circuit", lines[1].substring(lines[1].indexOf(',')))
    }
}
