package uk.co.beltebex.kelvin.data.net

/**
 * A source of log text, transported over whatever bulk channel the link
 * offers.
 */
interface BulkLogSource {
    /**
     * Download the log, delivering each line to [onLine] as it arrives.
     *
     * @return a count reported by the transport, or the transport error.
     */
    suspend fun downloadLog(onLine: suspend (String) -> Unit): Result<Int>
}
