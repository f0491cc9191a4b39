@file:JvmName("TrafficMeterKt")

package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.design.present.Counters

/** One sampler line — `<received> <sent> <elapsedMs>` — as counters, or null. */
internal fun parseCounters(line: String): Counters? {
    // Any run of whitespace separates columns, so "1200  340 5000" gives Counters(1200, 340,
    // 5000).
    val columns = line.trim().split(Regex("\\s+"))
    if (columns.size != 3) return null
    val received = columns[0].toLongOrNull() ?: return null
    val sent = columns[1].toLongOrNull() ?: return null
    val at = columns[2].toLongOrNull() ?: return null
    // Negative values are not counters.
    if (received < 0 || sent < 0 || at < 0) return null
    return Counters(received, sent, at)
}
