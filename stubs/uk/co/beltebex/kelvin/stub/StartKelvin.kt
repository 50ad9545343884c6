/*
 * Stand-in for the phone: starts the app under Robolectric as a phone would (KelvinApplication,
 * then MainActivity), next to a stand-in node on this machine. It writes what the screen shows to
 * target/kelvin-connect.png, connects through the connect screen's access-point entry, and writes
 * the live screen to target/kelvin-live.png. Run it with the README's start command.
 */
package uk.co.beltebex.kelvin.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uk.co.beltebex.kelvin.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartKelvin {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        screenshot("kelvin-connect.png")
        compose.onNodeWithText("Node's access point", substring = true).performClick()
        val connected = "Connected · 127.0.0.1"
        compose.waitUntil(15_000) { compose.onAllNodesWithText(connected).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("°C", substring = true).fetchSemanticsNodes().size >= 2 }
        screenshot("kelvin-live.png")
        println("Kelvin is connected to the stand-in node at ${node.address}; screens in target/")
    }

    private fun screenshot(name: String) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private lateinit var node: StandInNode

        @JvmStatic
        @BeforeClass
        fun startNode() {
            node = StandInNode().start()
            // The connect screen offers the node's access point at this address.
            System.setProperty("kelvin.softap.address", node.address)
        }

        @JvmStatic
        @AfterClass
        fun stopNode() = node.close()
    }
}
