package xyz.obnorel.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.api.ProbePlan
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.toDiagEvent
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind
import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.probe.ProbeContext
import xyz.obnorel.client.probe.ProbeOutcome
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.probe.shouldProbe
import xyz.obnorel.client.selection.NodeMeasurement
import xyz.obnorel.client.selection.SwitchContext
import xyz.obnorel.client.selection.SwitchDecision
import xyz.obnorel.client.selection.SwitchPolicyConfig
import xyz.obnorel.client.selection.decideSwitch
import xyz.obnorel.client.state.AppEvent

class AppCoordinator(
    private val api: ControlApiClient,
    private val core: VpnCore,
    private val diag: DiagnosticsBuffer,
    private val throughputProbe: ThroughputProbe,
    private val clock: Clock,
    private val networkInfo: NetworkInfo,
    private val trafficMonitor: TrafficMonitor,
    private val killSwitchEnabled: suspend () -> Boolean,
    private val sessionLog: SessionLog? = null,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    private var probePlan: ProbePlan? = null
    private var switchPolicyConfig: SwitchPolicyConfig? = null
    private var activeOutbounds: List<OutboundConfig> = emptyList()
    private var activeTag: String? = null
    private var nodeByTag: Map<String, String> = emptyMap()
    private var activeNodeId: String? = null
    private var lastActiveMbps: Double = 0.0

    /** Best measured speed per node. */
    private val _localSpeeds = MutableStateFlow<Map<String, Double>>(emptyMap())

    private var activeDegraded = false

    /** Last observed network snapshot, for detecting changes. */
    private var lastNetworkSnapshot: Triple<NetworkKind, String, String>? = null

    /** Time (ms) when the last probe round was applied. */
    private var lastProbeAtMillis: Long = 0L

    /** True once a probe round has been applied. */
    private var everProbed = false

    /** Time (ms) when the last switch was executed. */
    private var lastSwitchAtMillis: Long = 0L

    /** Candidate the policy last pointed at, for confirming a switch over several rounds. */
    private var confirmedCandidateId: String? = null

    /** Consecutive consistent-candidate count. */
    private var confirmedStreak: Int = 0

    /** User-pinned node id; null = automatic selection. */
    private var pinnedNodeId: String? = null

    private var activeSinceMillis: Long = 0L
    private var lastSwitchNote: String? = null

    /**
     * Executes one probe round: measures candidates, feeds the switch policy, and switches if warranted.
     *
     * State is read and applied under [mutex]; the probes themselves run outside it.
     * Returns early without a plan, policy, active tag or outbounds, or when no probe is due.
     */
    suspend fun runProbeRound() {
        val snapshot = mutex.withLock {
            val plan = probePlan ?: return
            val policy = switchPolicyConfig ?: return
            val tag = activeTag ?: return
            val outbounds = activeOutbounds
            if (outbounds.isEmpty()) return
            val now = clock.nowMillis()
            val networkNow = Triple(networkInfo.kind(), networkInfo.asn(), networkInfo.region())
            // The first observed snapshot never counts as a network change, because there is
            // nothing earlier to compare it with.
            val networkChanged = lastNetworkSnapshot?.let { it != networkNow } ?: false
            lastNetworkSnapshot = networkNow
            // The degraded flag is cleared as soon as it is read, so one degradation report
            // triggers at most one evaluation, even when no probe turns out to be due.
            val probeDue = shouldProbe(
                ProbeContext(
                    lastProbeAtMillis = lastProbeAtMillis,
                    nowMillis = now,
                    intervalMillis = plan.intervalMillis,
                    networkChanged = networkChanged,
                    activeDegraded = activeDegraded.also { activeDegraded = false },
                    everProbed = everProbed,
                    confirmPending = confirmedCandidateId != null &&
                        confirmedStreak < policy.confirmSamples,
                    confirmIntervalMillis = policy.confirmIntervalMillis,
                ),
            ) != null
            if (!probeDue) return
            // An explicit pin wins; with the kill switch on, the active node is treated as pinned.
            val pinned = pinnedNodeId ?: activeNodeId?.takeIf { killSwitchEnabled() }
            ProbeRoundSnapshot(plan, policy, tag, outbounds, pinned)
        }

        // One entry per node first, then the remaining entries, up to the plan's candidate count.
        val measurable = snapshot.pinnedNodeId?.let { nodeId ->
            snapshot.outbounds.filter { nodeOf(it.tag) == nodeId }
        } ?: snapshot.outbounds
        // A boolean sort key puts the active tag first, and the stable sort keeps the rest in
        // their order.
        val prioritized = measurable.sortedByDescending { it.tag == snapshot.tag }
        val seen = mutableSetOf<String>()
        val unique = prioritized.filter { seen.add(nodeOf(it.tag)) }
        // Example: tags a1 and a2 on node A, b1 on node B, active a1, 2 candidates gives a1, b1;
        // with 3 candidates it gives a1, b1, a2.
        val candidates = (unique + prioritized).distinct()
            .take(snapshot.plan.candidates)

        val active = trafficMonitor.rate()
        // Traffic is sampled once, before this round's probes start.
        val trafficActive = active != null &&
            active.totalBytesPerSecond >= snapshot.policy.activeTrafficBytesPerSecond

        // The probes run one after another and outside the mutex, so the state may change while
        // they run.
        val results = candidates.map { out ->
            throughputProbe.probe(out, snapshot.plan.payloadBytes, snapshot.plan.warmupBytes, snapshot.plan.timeoutMillis)
        }

        for (r in results) diag.record(r.toProbeDiagEvent())

        _localSpeeds.update { prev ->
            val next = prev.toMutableMap()
            // Several entry tags can belong to one node; keep the best successful speed per node.
            results.groupBy { nodeIdForTag(it.nodeId, nodeByTag) }.forEach { (nodeId, rs) ->
                val mbps = rs.filter { r -> r.outcome == ProbeOutcome.OK && r.mbps > 0.0 }
                    .maxOfOrNull { it.mbps }
                // A node with no successful positive result is dropped instead of keeping an older
                // speed.
                if (mbps != null) next[nodeId] = mbps else next.remove(nodeId)
            }
            next
        }

        // Apply probe results & telemetry only if the active node has not flipped mid-probe.
        val reportNode = mutex.withLock {
            // If the active tag changed during probing, the whole round is discarded: the probe
            // time, streak and telemetry are left untouched.
            if (activeTag != snapshot.tag) return
            everProbed = true
            val now = clock.nowMillis()
            lastProbeAtMillis = now
            val measurements = results.map { r -> NodeMeasurement(r.nodeId, r.mbps, nodeOf(r.nodeId)) }
            // If the active tag was not probed this round, the previous active speed is reused.
            val activeMbps = results.firstOrNull { it.nodeId == snapshot.tag }?.mbps ?: lastActiveMbps
            lastActiveMbps = activeMbps

            fun contextWith(streak: Int, confirmedId: String?) = SwitchContext(
                activeNodeId = snapshot.tag,
                activeMbps = activeMbps,
                nowMillis = now,
                lastSwitchAtMillis = lastSwitchAtMillis,
                activeSinceMillis = activeSinceMillis,
                trafficActive = trafficActive,
                pinnedNodeId = snapshot.pinnedNodeId,
                confirmedCandidateId = confirmedId,
                confirmedStreak = streak,
            )

            // The first pass only finds which candidate the policy is pointing at. That updates
            // the streak the final decision sees.
            val trialCtx = contextWith(confirmedStreak, confirmedCandidateId)
            val trial = decideSwitch(measurements, trialCtx, snapshot.policy)
            val trialSwitchTo = trial.observedCandidateId
            // Example: the same candidate in three rounds in a row gives 1, 2, 3. A different
            // candidate resets the count to 1, and no candidate resets it to 0.
            confirmedStreak = if (trialSwitchTo != null && trialSwitchTo == confirmedCandidateId) {
                confirmedStreak + 1
            } else if (trialSwitchTo != null) {
                1
            } else {
                0
            }
            confirmedCandidateId = trialSwitchTo

            val finalCtx = contextWith(confirmedStreak, confirmedCandidateId)
            val decision = decideSwitch(measurements, finalCtx, snapshot.policy)

            diag.record(decision.toDiagEvent(snapshot.tag))

            if (decision is SwitchDecision.SwitchTo) {
                // The note is built before the switch, while activeMbps still belongs to the
                // outgoing tag.
                lastSwitchNote = buildSwitchNote(activeMbps, measurements, decision.nodeId)
                core.switchActive(decision.nodeId)
                activeTag = decision.nodeId
                activeSinceMillis = now
                // A tag with no node mapping keeps the previous node id.
                activeNodeId = nodeByTag[decision.nodeId] ?: activeNodeId
                lastSwitchAtMillis = now
                dispatch(AppEvent.SwitchedTo(nodeIdForTag(decision.nodeId, nodeByTag)))
            }
            // A null node id ends the round here, and no telemetry is sent.
            activeNodeId
        } ?: return

        sendTelemetryQuietly(reportNode, results)
    }

}
