package xyz.obnorel.client.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Re-reads whether the subscription still covers the ongoing session. Any failure is swallowed,
 * so the recheck never breaks the tunnel it observes.
 */
internal suspend fun CoroutineScope.recheckTunnel(tunnel: DesktopTunnel) {
    // The result is discarded; only the call's side effects matter here.
    runCatching { tunnel.recheckSubscription() }
}
