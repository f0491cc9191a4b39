/*
 * Reads the connection mode from the graph's settings on every call, so setting changes take
 * effect without rebuilding anything.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.mode.ConnectionMode

internal class DesktopGraphConnectionMode(private val graph: DesktopGraph) : suspend () -> ConnectionMode {
    override suspend operator fun invoke(): ConnectionMode = graph.settings.connectionMode()
}
