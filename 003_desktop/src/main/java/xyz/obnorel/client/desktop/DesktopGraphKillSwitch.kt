/*
 * Adapts the graph's settings into a suspend function for the kill-switch flag, read again on each
 * call.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphKillSwitch(private val graph: DesktopGraph) : suspend () -> Boolean {
    // Reads the persisted kill-switch preference.
    override suspend operator fun invoke(): Boolean = graph.settings.killSwitchEnabled()
}
