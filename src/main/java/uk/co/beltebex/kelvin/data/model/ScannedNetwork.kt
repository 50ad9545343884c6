/*
 * One scanned network's SSID, RSSI and open flag; absent fields decode as empty, zero or false.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScannedNetwork(
    val ssid: String = "",
    val rssi: Int = 0,
    val open: Boolean = false,
)
