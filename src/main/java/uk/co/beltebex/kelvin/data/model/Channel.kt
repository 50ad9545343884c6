package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

/**
 * A single channel entry.
 *
 * - id: channel identifier
 * - c, cj: readings, null when absent
 * - f:  status text, "no module" when absent
 * - ok: status flag
 */
@Serializable
data class Channel(
    val id: String = "",
    val c: Double? = null,
    val cj: Double? = null,
    val f: String = "no module",
    val ok: Boolean = false
)
