/*
 * Pairs a flag for declaring the connection dead with a silence state.
 */
package xyz.obnorel.client.health

data class CheckOutcome(
    val declareDead: Boolean,
    val state: SilenceState
)
