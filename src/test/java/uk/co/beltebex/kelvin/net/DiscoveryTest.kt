/*
 * An end-to-end test of Wi-Fi discovery. It starts a StandInNode server, then plays the shadowed
 * NsdManager's part: first it reports the service as found, then resolved to the node's loopback
 * address and port. Finally it checks the row text, then connects and disconnects.
 */
package uk.co.beltebex.kelvin.net

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.MainActivity
import uk.co.beltebex.kelvin.stub.StandInNode
import uk.co.beltebex.kelvin.waitForText

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun discoveredNodeIsListedAndConnectsOverWifi() {
        // use closes the node when the block ends, even when an assertion fails.
        StandInNode().start().use { node ->
            val nsd = shadowOf(compose.activity.getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply { serviceName = "kelvin-bench"; serviceType = "_http._tcp." }
            // The app has registered exactly one listener for this type. Reporting the bare
            // service makes it ask for the service's info, and that callback is answered below.
            nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(found)
            val resolved = NsdServiceInfo().apply {
                serviceName = found.serviceName
                hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
                // The port is taken from the node's "host:port" address.
                port = node.address.substringAfter(':').toInt()
                // dev marks the service as a Kelvin node, and fw appears in the row as "firmware
                // 1.4.2".
                setAttribute("dev", "kelvin")
                setAttribute("fw", "1.4.2")
            }
            nsd.getServiceInfoCallbacks(found)!!.single().onServiceUpdated(resolved)
            compose.onNodeWithText("kelvin-bench · ${node.address} · firmware 1.4.2").performClick()
            compose.waitForText("Connected · 127.0.0.1")
            compose.onNodeWithText("Disconnect").performClick()
        }
    }
}
