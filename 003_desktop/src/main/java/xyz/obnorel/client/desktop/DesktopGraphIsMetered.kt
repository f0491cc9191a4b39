/*
 * Reports whether the current network is metered by querying the graph's network info.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphIsMetered(private val graph: DesktopGraph) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = graph.networkInfo.isMetered()
}
