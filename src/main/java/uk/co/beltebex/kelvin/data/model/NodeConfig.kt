/*
 * Holds a node's settings, with nested Wi-Fi, access-point and alarm configs, for encoding and
 * decoding with kotlinx.serialization.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in any missing key with that default; alarms start
 * empty.
 */
@Serializable
data class NodeConfig(
    val v: Int = 1,
    val name: String = "kelvin",
    val sampleMs: Long = 500,
    val smoothing: Double = 0.40,
    val logging: Boolean = false,
    val logEveryMs: Long = 1000,
    val brightness: Int = 200,
    val wifi: WifiConfig = WifiConfig(),
    val ap: ApConfig = ApConfig(),
    val alarms: List<AlarmConfig> = emptyList()
)
