package uk.co.beltebex.kelvin.data.db

/** Lightweight session row (no per-sample list). */
data class SessionSummary(
    val id: Long,
    val nodeName: String,
    val startedAt: Long,
    val endedAt: Long?,
    val note: String,
    val source: String,
    val sampleCount: Int,
    val minA: Double?,
    val maxA: Double?,
    val minB: Double?,
    val maxB: Double?,
)
