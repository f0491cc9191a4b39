package xyz.obnorel.client.diag

import xyz.obnorel.client.selection.SwitchDecision

/** The diagnostic record of a switch decision taken while [fromTag] was active. */
fun SwitchDecision.toDiagEvent(fromTag: String?): DiagEvent = when (this) {
    is SwitchDecision.SwitchTo -> DiagEvent.SwitchPerformed(fromTag, nodeId)
    is SwitchDecision.Stay -> DiagEvent.SwitchDeclined(candidateNodeId, reason)
}
