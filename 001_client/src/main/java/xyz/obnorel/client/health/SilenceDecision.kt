/*
 * Pairs a flag for whether to verify with a silence state.
 */
package xyz.obnorel.client.health

data class SilenceDecision(val verify: Boolean, val state: SilenceState)
