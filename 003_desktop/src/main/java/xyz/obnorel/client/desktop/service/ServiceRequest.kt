package xyz.obnorel.client.desktop.service

import xyz.obnorel.client.core.OutboundConfig

/**
 * The operations the window can send to the service.
 */
sealed interface ServiceRequest {

    /** Protocol version handshake. */
    data class Hello(val protocol: Int) : ServiceRequest

    /** Bring the tunnel up with the given spec. */
    data class TunnelUp(val spec: TunnelSpec) : ServiceRequest

    /** Hand the core a new active outbound. */
    data class SwitchActive(val outbound: OutboundConfig) : ServiceRequest

    /** Tear the tunnel down. */
    data object TunnelDown : ServiceRequest

    /** Pin the listed addresses to the fixed gateway. */
    data class RoutesBypass(val addresses: List<String>) : ServiceRequest

    /** Return the default route to the fixed gateway. */
    data object RoutesDefault : ServiceRequest

    /** Remove the route override. */
    data object RoutesClear : ServiceRequest

    /** Close one kill-switch layer. */
    data class KillSwitchOn(val layer: KillSwitchLayer) : ServiceRequest

    /** Open one kill-switch layer. */
    data class KillSwitchOff(val layer: KillSwitchLayer) : ServiceRequest
}
