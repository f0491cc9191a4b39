package xyz.obnorel.client.diag

/**
 * The conditions traffic is captured under: through a TUN adapter or a local proxy, with or
 * without the kill switch, full tunnel or split.
 */
data class TrafficCapture(
    val tun: Boolean = false,
    val killSwitch: Boolean = false,
    val fullTunnel: Boolean = false,
)
