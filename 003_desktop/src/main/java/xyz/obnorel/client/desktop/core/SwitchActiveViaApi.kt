package xyz.obnorel.client.desktop.core

import kotlin.Result

import xyz.obnorel.client.core.OutboundConfig

private class SwitchActiveViaApi(
    private val current: DesktopVpnCore.Tunnel,
    private val core: DesktopVpnCore,
    private val alias: OutboundConfig,
    private val port: Int,
) : () -> Result<Unit> {
    // With a TUN adapter driven by the service, the switch goes through the service;
    // otherwise it is done locally, bound to the physical interface when an adapter exists.
    override operator fun invoke(): Result<Unit> =
        if (current.adapter != null && core.tun?.usesService == true) {
            // core.tun is non-null here, since the condition required usesService to be true.
            core.tun.switchActiveViaService(alias)
        } else {
            // With no adapter, null is passed instead of a physical interface.
            core.switchActiveLocally(port, alias, current.adapter?.let { core.tun?.physicalInterface })
        }
}
