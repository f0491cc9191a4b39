package xyz.obnorel.client.desktop.core

internal class IsRunningCheck(
    private val current: DesktopVpnCore.Tunnel,
) : () -> Boolean {
    /**
     * A null process counts as alive, but the SOCKS port must accept.
     */
    override operator fun invoke(): Boolean =
        (current.process?.isAlive ?: true) && Ports.accepts(current.socksPort)
}
