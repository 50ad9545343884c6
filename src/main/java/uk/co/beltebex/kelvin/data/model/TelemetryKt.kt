/*
 * Declares the accepted schema version and private helpers that read JSON primitive content as
 * numbers.
 */
@file:JvmName("TelemetryKt")

package uk.co.beltebex.kelvin.data.model

/** Schema version Kelvin understands. */
const val SCHEMA_VERSION = 1

/**
 * Quoted numbers parse too: a string "2.5" gives 2.5.
 */
internal fun kotlinx.serialization.json.JsonPrimitive.doubleOrNullSafe(): Double? =
    if (this is kotlinx.serialization.json.JsonPrimitive && !isString && content == "null") null
    else content.toDoubleOrNull()

/**
 * Decimal content such as 3.0 yields null.
 */
internal fun kotlinx.serialization.json.JsonPrimitive.intOrNullSafe(): Int? =
    content.toIntOrNull()
