/*
 * Unit tests of NodeDiscovery.discover against Robolectric's NsdManager shadow. The unconfined
 * dispatcher runs each emission straight away, so lists records every list as the callbacks fire.
 * The first test checks that only services with dev "kelvin" are listed, that lost ones are
 * removed, and that cancelling releases the callbacks. The second lowers SDK_INT to 33 and checks
 * that two services found together are resolved one after the other.
 */
package uk.co.beltebex.kelvin.net

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.InetAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uk.co.beltebex.kelvin.data.net.DiscoveredNode
import uk.co.beltebex.kelvin.data.net.NodeDiscovery

@RunWith(RobolectricTestRunner::class)
class NodeDiscoveryTest {
    @Test
    fun listsOnlyKelvinServicesAndForgetsLostOnes() = runTest(UnconfinedTestDispatcher()) {
        val app = RuntimeEnvironment.getApplication()
        val lists = mutableListOf<List<DiscoveredNode>>()
        // backgroundScope is cancelled when the test ends, and toList appends each emitted list.
        val collector = backgroundScope.launch { NodeDiscovery(app).discover().toList(lists) }
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners("_http._tcp.")!!.single()
        // Reports a service as found, then answers its info callback with an address, port and TXT
        // attributes. It returns the found info so that the service can be lost later.
        fun announce(name: String, dev: String) = NsdServiceInfo().apply {
            serviceName = name
            serviceType = "_http._tcp."
            listener.onServiceFound(this)
            nsd.getServiceInfoCallbacks(this)!!.single().onServiceUpdated(NsdServiceInfo().also {
                it.serviceName = name
                it.hostAddresses = listOf(InetAddress.getByName("192.168.1.20"))
                it.port = 80
                it.setAttribute("dev", dev)
                it.setAttribute("fw", "1.4.2")
            })
        }
        val bench = announce("kelvin-bench", "kelvin")
        // The printer's dev is not "kelvin", and the expected lists show it causes no new
        // emission.
        announce("printer", "laserjet")
        listener.onServiceLost(bench)
        // Exactly two emissions: one after the bench node resolves, and an empty one after it is
        // lost.
        assertEquals(listOf(listOf(DiscoveredNode("kelvin-bench", "192.168.1.20", 80, "1.4.2")), emptyList()), lists)
        // Stopping discovery lets go of each service's info callback.
        collector.cancel()
        assertTrue(nsd.getServiceInfoCallbacks(bench).isNullOrEmpty())
    }

    @Test
    fun belowApi34ServicesFoundTogetherAreResolvedOneAtATime() = runTest(UnconfinedTestDispatcher()) {
        val app = RuntimeEnvironment.getApplication()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is restored in finally to keep it from leaking into
        // other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            val lists = mutableListOf<List<DiscoveredNode>>()
            backgroundScope.launch { NodeDiscovery(app).discover().toList(lists) }
            val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
            val listener = nsd.getDiscoveryListeners("_http._tcp.")!!.single()
            val found = listOf("kelvin-bench", "kelvin-shed").map { name ->
                NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp." }.also { listener.onServiceFound(it) }
            }
            // NsdManager fails a second resolve while one runs, so the second waits for the first.
            assertTrue(nsd.getResolveListeners(found[1]).isNullOrEmpty())
            // found[1]'s resolve listener exists only once found[0] has resolved, so resolving in
            // index order is what lets single() find it.
            for ((i, info) in found.withIndex()) {
                nsd.getResolveListeners(info)!!.single().onServiceResolved(NsdServiceInfo().also {
                    it.serviceName = info.serviceName
                    it.hostAddresses = listOf(InetAddress.getByName("192.168.1.2$i"))
                    it.port = 80
                    it.setAttribute("dev", "kelvin")
                })
            }
            // The last list holds both nodes, in the order they were found.
            assertEquals(listOf("kelvin-bench", "kelvin-shed"), lists.last().map { it.name })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
