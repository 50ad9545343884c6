/*
 * Wi-Fi settings record whose defaults let decoded input omit either field.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WifiConfig(
    val ssid: String = "",
    val saved: Boolean = false,
)
