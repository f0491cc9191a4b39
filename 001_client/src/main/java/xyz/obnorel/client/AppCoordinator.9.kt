package xyz.obnorel.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.ConnectionLostReason
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.DisconnectReason
import xyz.obnorel.client.health.SilenceConfig
import xyz.obnorel.client.health.SilenceState
import xyz.obnorel.client.health.afterCheck
import xyz.obnorel.client.health.observeTraffic
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

class AppCoordinator(
    private val core: VpnCore,
    private val diag: DiagnosticsBuffer,
    private val clock: Clock,
    private val trafficMonitor: TrafficMonitor,
    silenceConfig: SilenceConfig,
    reachabilityTimeoutMillis: Long,
) {

    private val _state = MutableStateFlow<AppState>(AppState.Disconnected)
    val state: StateFlow<AppState> = _state

    private val mutex = Mutex()

    // outbounds of the tunnel currently up.
    private var activeOutbounds: List<OutboundConfig> = emptyList()

    // the outbound tag currently carrying traffic.
    private var activeTag: String? = null

    // silence-detector state for conservative recovery.
    private var silence: SilenceState = SilenceState()
    private val silenceConfig: SilenceConfig = silenceConfig
    private val reachabilityTimeoutMillis: Long = reachabilityTimeoutMillis

    // tag to node-id map of the tunnel currently up.
    private var nodeByTag: Map<String, String> = emptyMap()

    // the leader node of the tunnel currently up, and whether it has been dropped.
    private var activeNodeId: String? = null
    private var activeDegraded: Boolean = false

    // the live tunnel's pinned node and country request; cleared on disconnect.
    private var pinnedNodeId: String? = null
    private var liveCountryRequest: CountryRequest? = null

    suspend fun disconnect(reason: DisconnectReason = DisconnectReason.USER) = mutex.withLock {
        // Captured before dispatch, which changes the state this test reads.
        val wasUp = _state.value.let {
            it is AppState.Connected ||
                it is AppState.Connecting ||
                it is AppState.Reconnecting
        }
        // The finally block clears the tunnel fields and dispatches even if core.stop() throws.
        try {
            core.stop()
        } finally {
            activeOutbounds = emptyList()
            activeTag = null
            activeNodeId = null
            nodeByTag = emptyMap()
            pinnedNodeId = null
            liveCountryRequest = null
            dispatch(AppEvent.DisconnectRequested)
            // only a tunnel that was up or coming up is worth recording.
            if (wasUp) diag.record(DiagEvent.Disconnected(reason))
        }
    }

    /**
     * The connectivity-detector tick. A traffic reading feeds the silence
     * detector, which may escalate to a reachability check; a stopped core or
     * a failed check drops the tunnel and starts recovery.
     */
    suspend fun checkTunnelAlive() {
        // Cheap unlocked early exit; the decision below repeats the check.
        if (_state.value !is AppState.Connected) return
        // The traffic snapshot is taken off the mutex; the decision applies atomically.
        val running = core.isRunning()
        val rate = if (running) trafficMonitor.rate() else null // no stats once the core is gone
        val drop = mutex.withLock {
            // State is re-read under the lock because a disconnect may have run between the
            // unlocked check and acquiring the mutex; a stale tick then changes nothing.
            if (_state.value !is AppState.Connected) return@withLock false
            var drop = false
            // Re-read under the lock; the earlier snapshot only decides whether traffic is
            // sampled.
            if (!core.isRunning()) {
                // The core stopped while still Connected: a core error.
                diag.record(DiagEvent.ConnectionLost(reason = ConnectionLostReason.CORE_ERROR))
                drop = true
            } else {
                val decision = observeTraffic(silence, rate, clock.nowMillis(), silenceConfig)
                // The detector state is stored back so silence accumulates across ticks.
                silence = decision.state
                if (decision.verify) {
                    // This check runs while the mutex is held, so a concurrent disconnect waits up
                    // to reachabilityTimeoutMillis.
                    val reachable = core.verifyReachable(reachabilityTimeoutMillis)
                    val outcome = afterCheck(silence, reachable, silenceConfig)
                    silence = outcome.state
                    if (outcome.declareDead) {
                        diag.record(DiagEvent.ConnectionLost(reason = ConnectionLostReason.TIMEOUT))
                        drop = true
                    }
                }
            }
            if (drop) {
                activeDegraded = true
                dispatch(AppEvent.TunnelDropped)
            }
            drop
        }
        // Recovery runs after the lock is released; kotlinx Mutex is not reentrant, so any call
        // that locks it from inside would suspend forever.
        if (drop) recoverTunnel()
    }
}
