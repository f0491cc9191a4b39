package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.ReconnectPolicy
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.selection.NodeMeasurement
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

class AppCoordinator(
    private val core: VpnCore,
    private val diag: DiagnosticsBuffer,
    private val _state: MutableStateFlow<AppState>,
    private val _connectRefusal: MutableStateFlow<ApiErrorCode?>,
    private val mutex: Mutex,
    private var reconnectPolicy: ReconnectPolicy,
    private var activeOutbounds: List<OutboundConfig>,
    private var activeTag: String?,
    private var nodeByTag: Map<String, String>,
    private var activeNodeId: String?,
    private var lastSwitchNote: String?,
) {

    /**
     * Retries raising the tunnel with backoff while the state is still
     * Reconnecting. A server refusal stops the retries. When the attempts run
     * out, stops the core, clears the active selection and reports the failure.
     */
    private suspend fun recoverTunnel() {
        // Read once so a policy change mid-loop keeps this loop's attempt count and backoff.
        val policy = reconnectPolicy
        for (attempt in 0 until policy.attempts) {
            // The backoff waits outside the lock, so other operations can take the mutex
            // meanwhile.
            delay(policy.backoffFor(attempt))
            val raised = mutex.withLock {
                // Returning inside withLock releases the lock and ends recovery once something
                // else has moved the state on.
                if (_state.value !is AppState.Reconnecting) return
                try {
                    acquireConfigAndRaiseTunnel()
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below never swallows coroutine cancellation.
                    throw e
                } catch (t: Exception) {
                    false
                }
            }
            if (raised) {
                return
            }
            if (_connectRefusal.value != null) {
                // A server refusal stops the retries.
                break
            }
        }
        mutex.withLock {
            // Rechecked because the state may have changed after the last attempt released the
            // lock.
            if (_state.value !is AppState.Reconnecting) return
            try {
                // A failing stop is ignored so the selection is still cleared and the failure
                // reported.
                core.stop()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            activeOutbounds = emptyList()
            activeTag = null
            activeNodeId = null
            nodeByTag = emptyMap()
            dispatch(AppEvent.ConnectFailed)
            diag.record(DiagEvent.ConnectFailed(_connectRefusal.value))
        }
    }

    fun getLastSwitchNote(): String? = lastSwitchNote

    private fun buildSwitchNote(activeMbps: Double, candidates: List<NodeMeasurement>, chosen: String): String {
        val candMbps = candidates.firstOrNull { it.nodeId == chosen }?.mbps
        val activeStr = if (activeMbps.isFinite()) formatMbpsShort(activeMbps) else "нет замера"
        val candStr = candMbps?.let { formatMbpsShort(it) } ?: "нет замера"
        // A NaN, infinite or non-positive active speed counts as an emergency switch.
        val emergency = activeMbps.isFinite().not() || activeMbps <= 0.0
        return if (emergency) {
            "аварийно: активный не отдал скорость, кандидат $candStr"
        } else {
            "по замеру: активный $activeStr, кандидат $candStr"
        }
    }

    private fun formatMbpsShort(mbps: Double): String {
        // Truncates to one decimal: 12.37 gives 123, shown as "12,3 Мбит/с".
        val t = (mbps * 10).toLong()
        return "${t / 10},${t % 10} Мбит/с"
    }
}
