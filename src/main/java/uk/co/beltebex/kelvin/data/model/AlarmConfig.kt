package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

/** Alarm settings for one channel, with optional high and low limits. */
@Serializable
data class AlarmConfig(
    val ch: Int = 0,
    val enabled: Boolean = false,
    val useHigh: Boolean = false,
    val useLow: Boolean = false,
    val high: Double = 0.0,
    val low: Double = 0.0,
)
