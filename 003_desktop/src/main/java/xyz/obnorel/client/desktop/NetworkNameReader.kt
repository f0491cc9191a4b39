package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the network name and discards the result if a newer read started after it. A failed
 * read is ignored.
 */
internal suspend fun CoroutineScope.readNetworkName(
    networkReadSeq: AtomicInteger,
    graph: DesktopGraph,
    currentNetwork: MutableState<String?>,
) {
    // Taken before the read, so any read starting later bumps the counter and this result is
    // dropped below.
    val seq = networkReadSeq.incrementAndGet()
    val name = runCatching { graph.networkInfo.name() }.getOrNull() ?: return
    if (seq != networkReadSeq.get()) return
    currentNetwork.value = name
}
