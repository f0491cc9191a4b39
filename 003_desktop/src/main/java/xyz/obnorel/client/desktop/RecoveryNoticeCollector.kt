package xyz.obnorel.client.desktop

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import xyz.obnorel.client.state.AppState

/**
 * Judges each state against the one held in the shared ref, so recovery notices follow
 * transitions, not states.
 */
internal class RecoveryNoticeCollector(
    private val previous: Ref.ObjectRef<AppState>,
    private val tunnel: DesktopTunnel,
) : FlowCollector<AppState> {

    override suspend fun emit(value: AppState) {
        when (recoveryTransition(previous.element, value)) {
            RecoveryTransition.LOST -> {
                // Only a loss sets the drop flag; recovery and giving up leave it as is.
                tunnel.dropSeen.set(true)
                tunnel.graph.log.append("tunnel lost — recovering")
            }
            RecoveryTransition.RECOVERED -> tunnel.publishNotice(true)
            RecoveryTransition.GAVE_UP -> {
                tunnel.graph.log.append("recovery failed — tunnel is down")
                tunnel.publishNotice(false)
            }
            null -> Unit
        }
        // Updated last, so the transition above sees the old state.
        previous.element = value
    }
}
