package uk.co.beltebex.kelvin

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.beltebex.kelvin.stub.NodeState
import uk.co.beltebex.kelvin.stub.StandInNode

/** The Wi-Fi jobs, from MainActivity against the stand-in node. */
@RunWith(RobolectricTestRunner::class)
class WifiNodeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var node: StandInNode? = null

    @After
    fun stop() {
        node?.close()
    }

    private fun launch(address: String) {
        System.setProperty("kelvin.softap.address", address)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Node's access point", substring = true).performClick()
    }

    private fun connect(state: NodeState = NodeState()): NodeState {
        node = StandInNode(state).start().also { launch(it.address) }
        waitFor("Connected · 127.0.0.1")
        return state
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun tab(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun connectsShowsBothChannelsAndDisconnects() {
        connect(NodeState(faultB = "open circuit"))
        waitFor("firmware 1.4.2")
        waitFor("cold junction", substring = true)
        compose.onNodeWithText("open circuit").assertExists()
        compose.onNodeWithText("No probe fitted", substring = true).assertExists()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Waiting for samples").fetchSemanticsNodes().isEmpty() }
        click("Disconnect")
        waitFor("Last node · ${node!!.address}")
    }

    @Test
    fun showsWhyAConnectionFailed() {
        launch("127.0.0.1:1")
        waitFor("Failed:", substring = true)
    }

    @Test
    fun warnsOfAnotherSchema() {
        connect(NodeState(schema = 2))
        waitFor("This node speaks schema 2", substring = true)
    }

    @Test
    fun runsTheNodeLogAndImportsIt() {
        val state = connect()
        click("Start node log")
        waitFor("Stop node log")
        compose.waitUntil(10_000) { state.logCsv().lines().count { it.isNotBlank() } > 2 }
        click("Stop node log")
        waitFor("Start node log")
        val rows = state.logCsv().lines().count { it.isNotBlank() } - 1
        waitFor("Node holds $rows samples", substring = true)
        click("Import node log")
        waitFor("Imported $rows samples")
        tab("Sessions")
        waitFor("$rows samples · imported", substring = true)
    }

    @Test
    fun changesTheNodesSettings() {
        val state = connect()
        tab("Settings")
        waitFor("Node settings")
        val values = listOf("Name" to "bench", "Sample interval (ms)" to "250", "Log interval (ms)" to "2000",
            "Smoothing" to "0.5", "Brightness" to "90")
        values.forEachIndexed { index, (label, value) ->
            compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
            compose.onAllNodesWithText("Set")[index].performScrollTo().performClick()
            compose.waitForIdle()
        }
        compose.waitUntil(10_000) { state.config()["brightness"]?.jsonPrimitive?.content == "90" }
        val config = state.config()
        assertEquals(listOf("\"bench\"", "250", "2000", "0.5", "90"),
            listOf("name", "sampleMs", "logEveryMs", "smoothing", "brightness").map { config[it].toString() })
        compose.onNodeWithText("Sample interval (ms)").performTextReplacement("5")
        compose.onAllNodesWithText("Set")[1].performClick()
        waitFor("sampleMs out of range")
    }

    @Test
    fun setsOneChannelsAlarm() {
        val state = connect()
        tab("Settings")
        click("Channel B")
        click("Alarm on")
        click("Above the high limit")
        compose.onNodeWithText("High °C").performScrollTo().performTextReplacement("80")
        click("Save alarm")
        compose.waitUntil(10_000) { state.config()["alarms"]!!.jsonArray.isNotEmpty() }
        val alarm = state.config()["alarms"]!!.jsonArray.single().jsonObject
        assertEquals(listOf("1", "true", "true", "80.0"), listOf("ch", "enabled", "useHigh", "high").map { alarm[it].toString() })
    }

    @Test
    fun scansJoinsAndForgetsWifiThenClearsLogAndReboots() {
        val state = connect()
        state.command(buildJsonObject { put("cmd", "log.start") })
        tab("Settings")
        click("Scan Wi-Fi")
        waitFor("Scanning — tap again in a few seconds")
        click("Scan Wi-Fi")
        waitFor("guest", substring = true)
        click("guest · -71 dBm · open")
        click("Join")
        waitFor("Joining guest", substring = true)
        assertEquals("\"guest\"", state.config()["wifi"]!!.jsonObject["ssid"].toString())
        click("Forget Wi-Fi")
        waitFor("Wi-Fi forgotten")
        assertEquals("false", state.config()["wifi"]!!.jsonObject["saved"].toString())
        click("Clear node log")
        waitFor("Node log cleared")
        click("Reboot node")
        compose.waitUntil(10_000) { state.reboots == 1 }
        assertTrue(state.logCsv().lines().count { it.isNotBlank() } <= 2)
    }
}
