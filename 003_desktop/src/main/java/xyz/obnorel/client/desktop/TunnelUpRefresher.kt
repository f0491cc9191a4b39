package xyz.obnorel.client.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import xyz.obnorel.client.state.AppState

internal class TunnelUpRefresher(
    private val scope: CoroutineScope,
    private val tunnel: DesktopTunnel,
) {
    // Without a tunnel up, the location is refreshed in place; a failed refresh is ignored.
    private val refreshOnDisconnect = FlowCollector<AppState> { current ->
        val tunnelUp = current is AppState.Connected ||
            current is AppState.Connecting ||
            current is AppState.Reconnecting
        // Connecting and Reconnecting count as up, so only Idle, SignedIn and SignedOut trigger
        // the refresh.
        if (!tunnelUp) scope.runCatching { tunnel.graph.location.refresh(false) }
    }

    suspend fun check(current: AppState) {
        // Calls the collector directly; each check refreshes at most once.
        refreshOnDisconnect.emit(current)
    }
}
