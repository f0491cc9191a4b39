package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the network name and applies it only when it's still the newest read, then marks the
 * WiFi name as no longer hidden; discards the result once a newer read has started.
 * `focusReadRunning` is cleared no matter what.
 */
internal suspend fun CoroutineScope.focusReadNetwork(
    networkReadSeq: AtomicInteger,
    focusReadRunning: AtomicBoolean,
    graph: DesktopGraph,
    currentNetwork: MutableState<String?>,
    wifiNameHidden: MutableState<Boolean>,
) {
    try {
        // This counter is shared with readNetworkName, so bumping it also drops that function's
        // in-flight result.
        val seq = networkReadSeq.incrementAndGet()
        val name = runCatching { graph.networkInfo.name() }.getOrNull()
        // A null name leaves both states unchanged, so the WiFi name stays hidden.
        if (name != null && seq == networkReadSeq.get()) {
            currentNetwork.value = name
            wifiNameHidden.value = false
        }
    } finally {
        // Runs on failure and cancellation too, so the flag is always reset.
        focusReadRunning.set(false)
    }
}
