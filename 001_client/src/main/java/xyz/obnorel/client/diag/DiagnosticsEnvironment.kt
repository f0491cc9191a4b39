package xyz.obnorel.client.diag

import xyz.obnorel.client.mode.ConnectionMode

/**
 * The environmental context of a diagnostics report. Unlike a [DiagEvent] these are not
 * "things that happen" but the state the report was produced under.
 */
data class DiagnosticsEnvironment(
    val appVersion: String,
    val platform: String,
    val trafficCapture: TrafficCapture,
    val activeNodeId: String?,
    val connectionMode: ConnectionMode,
    val subscriptionActive: Boolean,
    /** The active transport, when one is reported. */
    val activeTransport: String? = null,
    /** Live tunnel connections, when a count is reported. */
    val tunnelConnections: Int? = null,
)
