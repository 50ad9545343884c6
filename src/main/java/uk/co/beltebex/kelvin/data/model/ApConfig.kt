package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

/**
 * Access point configuration: SSID and password.
 */
@Serializable
data class ApConfig(
    val ssid: String = "",
    val pass: String = ""
)
