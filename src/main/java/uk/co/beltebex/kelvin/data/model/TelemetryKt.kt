/*
 * Declares the accepted schema version and helpers that read JSON primitive content as
 * numbers.
 */
@file:JvmName("TelemetryKt")

package uk.co.beltebex.kelvin.data.model

import kotlinx.serialization.json.JsonPrimitive

/** Schema version Kelvin understands. */
const val SCHEMA_VERSION = 1

/**
 * Quoted numbers parse too: a string "2.5" gives 2.5.
 */
internal fun JsonPrimitive.doubleOrNullSafe(): Double? =
    if (!isString && content == "null") null
    else content.toDoubleOrNull()

/**
 * Decimal content such as 3.0 yields null.
 */
internal fun JsonPrimitive.intOrNullSafe(): Int? =
    content.toIntOrNull()
