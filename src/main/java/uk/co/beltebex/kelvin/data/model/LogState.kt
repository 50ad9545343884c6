/*
 * Serializable holder of rec, n and pct; defaults let decoded input omit any field.
 */
package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LogState(
    val rec:Boolean=false, val n:Long=0L, val pct:Int=0
)
