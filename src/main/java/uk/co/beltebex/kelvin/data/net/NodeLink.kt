package uk.co.beltebex.kelvin.data.net

import kotlin.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.Telemetry

/**
 * A connection to one Kelvin node over a particular [Transport]. A link owns its
 * connection lifecycle and is simply closed on disconnect.
 */
interface NodeLink {
    /**
     * Together with address, identifies which node and link this is.
     */
    val transport: Transport
    val address: String
    val state: StateFlow<LinkState>

    /** Decoded telemetry pushes from the node. */
    val telemetry: Flow<Telemetry>

    /** Send a command and await its result. */
    suspend fun command(name: String, args: JsonObject? = null): Result<JsonObject>

    /**
     * Failures are returned as Result values rather than thrown.
     */
    suspend fun readConfig(): Result<NodeConfig>
    suspend fun writeConfig(patch: JsonObject): Result<NodeConfig>

    /**
     * A closed link is not reopened; a new connection needs a new link.
     */
    fun close()
}
