package xyz.obnorel.client

import java.util.concurrent.CancellationException
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.TelemetryItemDto
import xyz.obnorel.client.api.toOption
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagRecord
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.ProbeFailureReason
import xyz.obnorel.client.diag.UserAction
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.probe.ProbeOutcome
import xyz.obnorel.client.probe.ProbeResult
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.selection.SwitchContext
import xyz.obnorel.client.selection.SwitchDecision
import xyz.obnorel.client.session.SessionRepository

class AppCoordinator(
    private val api: ApiClient,
    private val sessionRepo: SessionRepository,
    private val diag: DiagnosticsBuffer,
    private val networkInfo: NetworkInfo,
) {
    /**
     * 0L means no switch recorded yet.
     */
    private var lastSwitchAtMillis: Long = 0L
    private var activeSinceMillis: Long = 0L

    suspend fun countries(): List<CountryOption> {
        val response = api.nodes(netType(), networkInfo.asn(), networkInfo.region())
        return response.countries.map { it.toOption() }
    }

    suspend fun diagnostics(): List<DiagRecord> = diag.snapshot()

    suspend fun noteUserAction(action: UserAction) { diag.record(DiagEvent.UserChanged(action)) }

    /**
     * The enum constant name, lowercased, is the wire value for the network type.
     */
    private fun netType(): String = networkInfo.kind().name.lowercase()

    private suspend fun sendTelemetryQuietly(nodeTag: String, probeResults: List<ProbeResult>) {
        if (probeResults.isEmpty()) return
        // A round with no successful probe is not reported at all, so failures are only sent
        // alongside at least one OK result.
        if (probeResults.none { it.outcome == ProbeOutcome.OK }) return
        try {
            // Without a device token, telemetry is skipped silently.
            val deviceToken = sessionRepo.deviceToken() ?: return
            api.telemetry(
                token = deviceToken,
                network = netType(),
                isp = networkInfo.asn(),
                netAlias = networkInfo.region(),
                items = probeResults.map {
                    // When nodeOf gives null, the round's nodeTag is reported instead.
                    TelemetryItemDto(
                        nodeId = nodeOf(it.nodeId) ?: nodeTag,
                        mbps = if (it.outcome == ProbeOutcome.OK) it.mbps else 0.0,
                        status = when (it.outcome) {
                            ProbeOutcome.OK -> "ok"
                            ProbeOutcome.TIMEOUT -> "timeout"
                            ProbeOutcome.FAILED -> "handshake_failed"
                        },
                    )
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (_: Exception) {
            // best-effort: ошибки отправки телеметрии игнорируются
        }
    }

    private fun ProbeResult.toProbeDiagEvent(): DiagEvent = when (outcome) {
        ProbeOutcome.OK -> DiagEvent.ProbeCompleted(nodeId, mbps)
        ProbeOutcome.TIMEOUT -> DiagEvent.ProbeFailed(nodeId, ProbeFailureReason.TIMEOUT)
        // A FAILED probe without failure details is reported as UNKNOWN with no HTTP status.
        ProbeOutcome.FAILED -> DiagEvent.ProbeFailed(
            nodeId,
            failure?.reason ?: ProbeFailureReason.UNKNOWN,
            failure?.httpStatus,
        )
    }

    /**
     * Both decision kinds expose the candidate they looked at, so it can be passed on through the
     * context.
     */
    private val SwitchDecision.observedCandidateId: String?
        get() = when (this) {
            is SwitchDecision.Stay -> candidateNodeId
            is SwitchDecision.SwitchTo -> nodeId
        }

    private fun contextWith(
        snapshot: ProbeRoundSnapshot,
        activeMbps: Double,
        nowMillis: Long,
        nodeInProbe: Boolean,
        probeWinsStreak: Int,
        observedCandidateId: String?,
    ): SwitchContext = SwitchContext(
        activeNodeTag = snapshot.tag,
        activeMbps = activeMbps,
        lastSwitchAtMillis = lastSwitchAtMillis,
        nowMillis = nowMillis,
        nodeInProbe = nodeInProbe,
        probeWinsStreak = probeWinsStreak,
        observedCandidateId = observedCandidateId,
        activeDurationMillis = if (activeSinceMillis > 0L) {
            (nowMillis - activeSinceMillis).coerceAtLeast(1L)
        } else {
            // 0 means no active start is recorded. Once set, the duration is at least 1 ms, even
            // if nowMillis equals or precedes activeSinceMillis.
            0L
        },
        activeNodeId = nodeOf(snapshot.tag),
    )

    private data class CountryRequest(val country: String?)
}
