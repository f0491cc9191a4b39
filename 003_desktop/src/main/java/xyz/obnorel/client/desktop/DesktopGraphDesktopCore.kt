/*
 * Checks whether traffic passes through a local SOCKS port by running a short download and turning
 * its result into a reachability flag. Without a device token it skips the check and reports true.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.probe.reachabilityFrom

internal class DesktopGraphDesktopCore(private val graph: DesktopGraph) : suspend (Int) -> Boolean {
    override suspend operator fun invoke(socksPort: Int): Boolean {
        if (graph.session.deviceToken() == null) return true
        val reached = runCatching { graph.download.download(socksPort, 1L, 0L, 8_000L) }
        val outcome = reachabilityFrom(reached)
        reached.exceptionOrNull()?.let { cause ->
            val detail = "${cause::class.simpleName}: ${cause.message}"
            // A failed download can still count as reachable. In that case the log notes that the
            // link works but the server refused.
            if (outcome) {
                graph.log.append("reachability ok — связь есть, но сервер отказал: $detail")
            } else {
                graph.log.append("reachability check failed — $detail")
            }
        }
        return outcome
    }
}
