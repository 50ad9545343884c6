/*
 * Models one decoded telemetry snapshot; the positional accessors pick channels from ch, and
 * compatible compares v with SCHEMA_VERSION.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

/**
 * Telemetry snapshot. Every field has a default, so missing fields decode to
 * their defaults.
 */
@Serializable
data class Telemetry(
    /** Schema version. See [compatible]. */
    val v: Int = 0,

    val t: Long = 0,

    val synced: Boolean = false,

    /** The channels, [0]=A, [1]=B. */
    val ch: List<Channel> = emptyList(),

    val log: LogState = LogState(),

    val net: NetState = NetState(),

    val up: Long = 0,
    val heap: Long = 0,
    val fw: String = "",
) {
    /**
     * getOrNull gives null instead of throwing, so a list with one entry yields channelA but a
     * null channelB.
     */
    val channelA: Channel? get() = ch.getOrNull(0)
    val channelB: Channel? get() = ch.getOrNull(1)

    /** True if the schema version is one Kelvin understands. */
    val compatible: Boolean get() = v == SCHEMA_VERSION
}
