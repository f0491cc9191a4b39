/*
 * Either Stay, with a reason and optional candidate id, or SwitchTo a nodeId.
 */
package xyz.obnorel.client.selection

sealed class SwitchDecision {
    data class Stay(val reason: StayReason, val candidateNodeId: String? = null) : SwitchDecision()
    data class SwitchTo(val nodeId: String) : SwitchDecision()
}
