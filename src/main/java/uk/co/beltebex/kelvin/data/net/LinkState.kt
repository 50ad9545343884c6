/*
 * Sealed, so an exhaustive when over link states needs no else branch.
 */
package uk.co.beltebex.kelvin.data.net

/**
 * State of the link to the node.
 */
sealed interface LinkState {
    /**
     * Data objects compare equal by type and print their own name.
     */
    data object Idle : LinkState

    data object Connecting : LinkState

    /** Established; [since] is the time at which this link came up. */
    data class Connected(val since: Long) : LinkState

    /** Lost, or refused, for the given [reason]. */
    data class Failed(val reason: String) : LinkState
}
