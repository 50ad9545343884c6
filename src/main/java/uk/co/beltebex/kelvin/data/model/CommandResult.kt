/*
 * Serializable command outcome: a success flag and an optional error message.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommandResult(
    val ok: Boolean = false,
    val error: String? = null,
)
