/*
 * Decoded scan reply holding success and still-scanning flags plus found networks; absent fields
 * become false or empty.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScanResultsEnvelope(
    val ok: Boolean = false,
    val scanning: Boolean = false,
    val networks: List<ScannedNetwork> = emptyList(),
)
