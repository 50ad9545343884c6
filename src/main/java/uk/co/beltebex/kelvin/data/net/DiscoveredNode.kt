package uk.co.beltebex.kelvin.data.net

/**
 * One node discovered on the network.
 */
data class DiscoveredNode(
    val name: String,
    val host: String,
    val port: Int,
    /** The node's firmware version. Null when the node advertised none. */
    val firmware: String? = null,
) {
    /** The host, with ":port" appended unless the port is 80. */
    val address: String get() = if (port == 80) host else "$host:$port"
}
