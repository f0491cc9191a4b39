/*
 * Chooses between staying on the active outbound and switching to the fastest other one. The
 * checks run in a fixed order: a candidate exists, no cooldown or warmup, enough gain, then
 * confirmation. Each Stay names the first check that failed.
 */
package xyz.obnorel.client.selection

/**
 * Decides whether to leave the active outbound for the best measured one. Measurement ids are
 * outbound tags; a Stay carries the candidate it looked at.
 */
fun decideSwitch(
    measurements: List<NodeMeasurement>,
    ctx: SwitchContext,
    policy: SwitchPolicyConfig,
): SwitchDecision {
    // Active and zero-speed entries are dropped, and when none are left the Stay carries no
    // candidate id.
    val candidate = measurements
        .filter { it.nodeId != ctx.activeNodeId && it.mbps > 0.0 }
        .maxByOrNull { it.mbps }
        ?: return SwitchDecision.Stay(StayReason.NO_BETTER_CANDIDATE)
    val id = candidate.nodeId
    // 0 means no switch yet / no active start recorded.
    val inCooldown = ctx.lastSwitchAtMillis > 0 && ctx.nowMillis - ctx.lastSwitchAtMillis < policy.cooldownMillis
    val inWarmup = ctx.activeAgeMillis > 0 && ctx.activeAgeMillis < policy.warmupMillis
    if (inCooldown || inWarmup) return SwitchDecision.Stay(StayReason.COOLDOWN, id)
    // An active outbound that gave no speed is an emergency: any working candidate wins.
    if (ctx.activeMbps > 0.0) {
        var ratio = if (ctx.trafficActive) policy.minGainRatio else policy.idleMinGainRatio
        if (candidate.node != null && candidate.node != ctx.activeNode) {
            ratio = maxOf(ratio, policy.crossNodeMinGainRatio)
        }
        // Example: active 10 Mbps, busy ratio 1.2 and cross-node 1.25 need at least 12.5, so 12.0
        // stays.
        if (candidate.mbps < ctx.activeMbps * ratio) return SwitchDecision.Stay(StayReason.GAIN_TOO_SMALL, id)
    }
    // The same candidate id must already have been counted confirmSamples times.
    if (ctx.confirmedNodeId != id || ctx.consecutiveBetterSamples < policy.confirmSamples) {
        return SwitchDecision.Stay(StayReason.NOT_CONFIRMED, id)
    }
    return SwitchDecision.SwitchTo(id)
}
