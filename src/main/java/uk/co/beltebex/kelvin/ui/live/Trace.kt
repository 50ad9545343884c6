/*
 * Holds one timed sample with two optional channel readings.
 */
package uk.co.beltebex.kelvin.ui.live

data class Trace(val t: Long, val a: Double?, val b: Double?)
