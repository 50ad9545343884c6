/*
 * Each test starts a StandInNode on a local port and sets the system property that holds the
 * access-point address. It then launches MainActivity and taps that entry to connect over Wi-Fi.
 * Assertions check the on-screen text the Compose rule waits for, and the NodeState held by the
 * node. Its config, log and reboot count show what the app actually sent. The node is kept in a
 * field so the After hook can close it even when a test fails midway.
 */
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

/**
 * Over Wi-Fi, from MainActivity against the stand-in node: connecting, the readouts, the node's
 * log, its settings and alarm, and its Wi-Fi commands.
 */
@RunWith(RobolectricTestRunner::class)
class WifiNodeTest {
    /**
     * The rule starts no activity, because launch() starts it only after the address property is
     * set, and each test chooses its own address.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Stays null when a test never calls connect(), as showsWhyAConnectionFailed does, hence the
     * safe call in stop().
     */
    private var node: StandInNode? = null

    @After
    fun stop() {
        node?.close()
    }

    /**
     * The property must be set before the activity starts, since the connect screen offers
     * whatever address it holds when launched.
     */
    private fun launch(address: String) {
        System.setProperty("kelvin.softap.address", address)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Node's access point", substring = true).performClick()
    }

    /**
     * Returns the same NodeState it was given, so the test can inspect what the app wrote to the
     * node. Waiting for the connected text keeps later clicks off the connect screen.
     */
    private fun connect(state: NodeState = NodeState()): NodeState {
        node = StandInNode(state).start().also { launch(it.address) }
        compose.waitForText("Connected · 127.0.0.1")
        return state
    }

    private fun tab(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun connectsShowsBothChannelsAndDisconnects() {
        // faultB puts a fault on channel B, so its fault text and the no-probe notice must both
        // appear.
        connect(NodeState(faultB = "open circuit"))
        compose.waitForText("firmware 1.4.2")
        compose.waitForText("cold junction")
        compose.onNodeWithText("open circuit").assertExists()
        compose.onNodeWithText("No probe fitted", substring = true).assertExists()
        // The placeholder disappears only once telemetry has filled the readouts, so the
        // disconnect happens on a live link.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Waiting for samples").fetchSemanticsNodes().isEmpty() }
        compose.click("Disconnect")
        // After disconnecting, the screen offers the last node by its address.
        compose.waitForText("Last node · ${node!!.address}")
    }

    @Test
    fun showsWhyAConnectionFailed() {
        // No StandInNode listens on this port, so the connection fails and the screen reports why.
        launch("127.0.0.1:1")
        compose.waitForText("Failed:")
    }

    @Test
    fun warnsOfAnotherSchema() {
        // A node reporting schema 2 must bring up the warning that names that schema.
        connect(NodeState(schema = 2))
        compose.waitForText("This node speaks schema 2")
    }

    @Test
    fun runsTheNodeLogAndImportsIt() {
        val state = connect()
        compose.click("Start node log")
        compose.waitForText("Stop node log")
        // More than two non-blank lines means a header plus at least two rows, so the log has
        // grown before it is stopped.
        compose.waitUntil(10_000) { state.logCsv().lines().count { it.isNotBlank() } > 2 }
        compose.click("Stop node log")
        compose.waitForText("Start node log")
        // Subtracting one drops the header line; for example, 5 non-blank lines give 4 samples.
        // The count is taken after stopping, so it matches what the node reports and what is later
        // imported.
        val rows = state.logCsv().lines().count { it.isNotBlank() } - 1
        compose.waitForText("Node holds $rows samples")
        compose.click("Import node log")
        compose.waitForText("Imported $rows samples")
        tab("Sessions")
        compose.waitForText("$rows samples · imported")
    }

    @Test
    fun changesTheNodesSettings() {
        val state = connect()
        tab("Settings")
        compose.waitForText("Node settings")
        // Each pair is a field label and the value typed into it. The order matches the Set
        // buttons on screen, so index i clicks the button beside field i.
        val values = listOf("Name" to "bench", "Sample interval (ms)" to "250", "Log interval (ms)" to "2000",
            "Smoothing" to "0.5", "Brightness" to "90")
        values.forEachIndexed { index, (label, value) ->
            compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
            compose.onAllNodesWithText("Set")[index].performScrollTo().performClick()
            // Lets each write settle before the next field is edited.
            compose.waitForIdle()
        }
        // Brightness is written last, so once the node holds 90 the earlier sequential writes have
        // landed.
        compose.waitUntil(10_000) { state.config()["brightness"]?.jsonPrimitive?.content == "90" }
        val config = state.config()
        // toString() on JSON elements keeps the quotes on strings, hence the quoted name beside
        // bare numbers.
        assertEquals(listOf("\"bench\"", "250", "2000", "0.5", "90"),
            listOf("name", "sampleMs", "logEveryMs", "smoothing", "brightness").map { config[it].toString() })
        // Index 1 is the sample interval's Set button. The node rejects 5 ms and the screen shows
        // its error text.
        compose.onNodeWithText("Sample interval (ms)").performTextReplacement("5")
        compose.onAllNodesWithText("Set")[1].performClick()
        compose.waitForText("sampleMs out of range")
    }

    @Test
    fun setsOneChannelsAlarm() {
        val state = connect()
        tab("Settings")
        // Channel B is expected back as ch 1 in the node's alarm entry.
        compose.click("Channel B")
        compose.click("Alarm on")
        compose.click("Above the high limit")
        compose.onNodeWithText("High °C").performScrollTo().performTextReplacement("80")
        compose.click("Save alarm")
        // The alarms list stays empty until the save reaches the node.
        compose.waitUntil(10_000) { state.config()["alarms"]!!.jsonArray.isNotEmpty() }
        val alarm = state.config()["alarms"]!!.jsonArray.single().jsonObject
        // The high limit is stored as a double, so the 80 typed in reads back as 80.0.
        assertEquals(listOf("1", "true", "true", "80.0"), listOf("ch", "enabled", "useHigh", "high").map { alarm[it].toString() })
    }

    @Test
    fun scansJoinsAndForgetsWifiThenClearsLogAndReboots() {
        val state = connect()
        // Starts the node's log directly, so Clear node log has something to remove at the end.
        state.command(buildJsonObject { put("cmd", "log.start") })
        tab("Settings")
        compose.click("Scan Wi-Fi")
        // The first tap only starts the scan; networks appear on the second.
        compose.waitForText("Scanning — tap again in a few seconds")
        compose.click("Scan Wi-Fi")
        compose.waitForText("guest")
        compose.click("guest · -71 dBm · open")
        compose.click("Join")
        compose.waitForText("Joining guest")
        compose.waitForText("Saved network guest")
        compose.click("Forget Wi-Fi")
        compose.waitForText("Wi-Fi forgotten")
        compose.waitForText("No network saved")
        compose.click("Clear node log")
        compose.waitForText("Node log cleared")
        compose.click("Reboot node")
        compose.waitUntil(10_000) { state.reboots == 1 }
        // At most two non-blank lines remain, so the clear emptied the log apart from a header and
        // at most one row.
        assertTrue(state.logCsv().lines().count { it.isNotBlank() } <= 2)
    }
}
