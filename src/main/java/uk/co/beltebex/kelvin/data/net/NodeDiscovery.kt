/*
 * Runs an NSD discovery of HTTP services for as long as the flow is collected, keeping a map of
 * Kelvin nodes keyed by service name and emitting a snapshot list after each add, replace or
 * removal. On API 34 and later, each found service gets an info callback whose updates feed
 * resolved(). Below API 34, found services queue and resolve one at a time, with each completion
 * starting the next. Closing the flow stops discovery and unregisters every info callback.
 */
package uk.co.beltebex.kelvin.data.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.LinkedHashMap

/**
 * Discovers Kelvin nodes over mDNS (`_http._tcp.`), filtered to services whose TXT
 * record advertises `dev=kelvin`. Cold-flow: discovery starts on collect and stops on
 * cancellation.
 */
class NodeDiscovery(private val context: Context) {

    fun discover(): Flow<List<DiscoveredNode>> = callbackFlow {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Insertion order is kept, so the list keeps the order in which nodes were first seen, and
        // a re-resolve of the same name replaces the entry in place.
        val found = LinkedHashMap<String, DiscoveredNode>()

        // trySend does not suspend on the NSD callback thread; if the channel cannot take the
        // list, that snapshot is not delivered.
        fun publish() { trySend(found.values.toList()) }

        fun resolved(info: NsdServiceInfo) {
            val host = info.host
            val attrs = info.attributes
            val dev = attrs["dev"]?.let { String(it, Charsets.UTF_8) }
            // Services whose TXT record lacks dev=kelvin, or that have no host or no host address,
            // are never stored or published.
            if (dev != "kelvin" || host == null) return
            found[info.serviceName] = DiscoveredNode(
                name = info.serviceName,
                host = host.hostAddress ?: return,
                port = info.port,
                firmware = attrs["fw"]?.let { String(it, Charsets.UTF_8) },
            )
            publish()
        }

        // Below API 34 NsdManager fails a resolve started while another runs, so found services
        // wait here and are resolved one at a time.
        val toResolve = ArrayDeque<NsdServiceInfo>()
        // On API 34 and later each found service keeps an info callback until the flow ends.
        val infoCallbacks = mutableListOf<NsdManager.ServiceInfoCallback>()

        fun resolveNext() {
            // The head stays queued while it resolves and is removed only in a listener callback,
            // so the queue holding exactly one entry means nothing is in flight.
            val serviceInfo = toResolve.firstOrNull() ?: return
            nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.d(TAG, "resolve failed for ${serviceInfo.serviceName}: $errorCode")
                    toResolve.removeFirst()
                    resolveNext()
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    toResolve.removeFirst()
                    resolved(serviceInfo)
                    resolveNext()
                }
            })
        }

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery failed to start: $errorCode")
                // Closing the channel ends the flow and runs the awaitClose cleanup.
                close()
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Publishes even when the name was never stored, for example a service that failed
                // the dev check.
                found.remove(serviceInfo.serviceName)
                publish()
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Runnable::run delivers the updates directly on the thread NsdManager calls
                    // back on.
                    nsd.registerServiceInfoCallback(serviceInfo, Runnable::run,
                        object : NsdManager.ServiceInfoCallback {
                            override fun onServiceUpdated(info: NsdServiceInfo) = resolved(info)
                            override fun onServiceLost() {}
                            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
                            override fun onServiceInfoCallbackUnregistered() {}
                        }.also { infoCallbacks += it })
                } else {
                    toResolve.addLast(serviceInfo)
                    // Queue empty, A found: size 1, so A resolves. B found: size 2, so B waits
                    // until A's callback removes A and calls resolveNext.
                    if (toResolve.size == 1) resolveNext()
                }
            }
        }

        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        awaitClose {
            // Stopping can throw, for instance after a failed start, and the callbacks must still
            // be unregistered.
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
            infoCallbacks.forEach { runCatching { nsd.unregisterServiceInfoCallback(it) } }
        }
    }

    companion object {
        private const val TAG = "NodeDiscovery"
        private const val SERVICE_TYPE = "_http._tcp."

        /** The node's fixed address in SoftAP mode. */
        const val SOFTAP_ADDRESS = "192.168.4.1"
    }
}
