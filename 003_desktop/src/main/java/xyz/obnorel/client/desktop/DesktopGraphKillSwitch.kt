package xyz.obnorel.client.desktop

internal class DesktopGraphKillSwitch(private val graph: DesktopGraph) {
    // Reads the persisted kill-switch preference.
    suspend operator fun invoke(): Boolean = graph.settings.killSwitchEnabled()
}
