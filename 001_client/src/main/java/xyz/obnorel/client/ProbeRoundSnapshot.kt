package xyz.obnorel.client

import xyz.obnorel.client.api.ProbePlan
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.selection.SwitchPolicyConfig

/**
 * Internal snapshot of a probe round's inputs, kept for applying its result.
 */
internal data class ProbeRoundSnapshot(
    val plan: ProbePlan,
    val policy: SwitchPolicyConfig,
    val tag: String,
    val outbounds: List<OutboundConfig>,
    val pinnedNodeId: String?,
)
