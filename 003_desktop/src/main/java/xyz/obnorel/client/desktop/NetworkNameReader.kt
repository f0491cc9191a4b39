package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind

/**
 * Reads the network name and discards the result if a newer read started after it. A failed
 * read is ignored, except that on Wi-Fi it marks the name as hidden by Windows.
 */
internal suspend fun CoroutineScope.readNetworkName(
    networkReadSeq: AtomicInteger,
    networkInfo: NetworkInfo,
    currentNetwork: MutableState<String?>,
    wifiNameHidden: MutableState<Boolean>,
) {
    // Taken before the read, so any read starting later bumps the counter and this result is
    // dropped below.
    val seq = networkReadSeq.incrementAndGet()
    val name = runCatching { networkInfo.name() }.getOrNull()
    if (seq != networkReadSeq.get()) return
    if (name == null) {
        wifiNameHidden.value = runCatching { networkInfo.kind() }.getOrNull() == NetworkKind.WIFI
        return
    }
    currentNetwork.value = name
}
