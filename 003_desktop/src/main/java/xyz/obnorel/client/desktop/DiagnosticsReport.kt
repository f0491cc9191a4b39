/*
 * Builds the text a user copies or saves for support, and opens outside links, logging a failure
 * instead of raising it.
 */
package xyz.obnorel.client.desktop

import java.awt.Desktop
import java.net.URI
import java.time.Instant
import xyz.obnorel.client.diag.DiagnosticsEnvironment
import xyz.obnorel.client.diag.TrafficCapture
import xyz.obnorel.client.state.AppState

/**
 * The diagnostics report: the environment it was made in, then the recorded events, oldest first.
 * [tun]: the tunnel is up through the TUN adapter (its notice says so), not as a local proxy.
 */
internal suspend fun diagnosticsReport(graph: DesktopGraph, tun: Boolean = false): String {
    // One state snapshot feeds both the node id and the subscription flag, so they agree.
    val state = graph.coordinator.state.value
    // The subscription counts as active in every state except SignedOut and SignedIn; the node id
    // is set only while Connected.
    val environment = DiagnosticsEnvironment(
        appVersion = APP_VERSION,
        platform = PLATFORM,
        trafficCapture = TrafficCapture(tun, graph.settings.killSwitchEnabled(), graph.settings.fullTunnelEnabled()),
        activeNodeId = (state as? AppState.Connected)?.nodeId,
        connectionMode = graph.settings.connectionMode(),
        subscriptionActive = state !is AppState.SignedOut && state != AppState.SignedIn,
        activeTransport = graph.coordinator.activeOutboundTag(),
    )
    // The environment line comes first, then each event prefixed by its ISO-8601 instant, one per
    // line.
    return (listOf(environment.toString()) +
        graph.coordinator.diagnostics().map { "${Instant.ofEpochMilli(it.atMillis)} ${it.event}" })
        .joinToString("\n")
}

/** Opens [url] in the system's browser (or Telegram for its links); a failure is only logged. */
internal fun openLink(url: String, log: (String) -> Unit) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
        .onFailure { log("link not opened — ${it::class.simpleName}: ${it.message}") }
}
