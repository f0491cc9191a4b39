/*
 * Decides between TUN and proxy fallback by running the checks in a fixed order and returning the
 * first refusal that matches. It returns Use, carrying the adapter, node addresses, default route
 * and its interface index, only when every check passes.
 */
package xyz.obnorel.client.desktop.core

import xyz.obnorel.client.core.NodeAddressScan
import xyz.obnorel.client.desktop.platform.DefaultRoute

/**
 * Decides between TUN and the proxy fallback purely from the inputs, not from
 * the environment.
 */
fun decideTunMode(
    requested: Boolean,
    osName: String,
    isElevated: Boolean,
    wintunPresent: Boolean,
    serviceAvailable: Boolean = false,
    defaultRoute: DefaultRoute?,
    defaultRouteInterfaceIndex: Int?,
    addresses: NodeAddressScan,
    adapter: TunAdapter = TunAdapter(),
): TunDecision = when {
    !requested -> TunDecision.FallBack(TunRefusal.NOT_REQUESTED)
    // The match ignores case, so "Windows 11" passes.
    !osName.lowercase().startsWith("windows") -> TunDecision.FallBack(TunRefusal.NOT_WINDOWS, osName)
    // Without administrator rights TUN is only possible through the service.
    !isElevated && !serviceAvailable -> TunDecision.FallBack(TunRefusal.NOT_ELEVATED)
    !wintunPresent -> TunDecision.FallBack(TunRefusal.WINTUN_MISSING)
    defaultRoute == null -> TunDecision.FallBack(TunRefusal.NO_DEFAULT_ROUTE)
    // Even one unresolvable address refuses TUN, whatever else resolved.
    addresses.unresolvable.isNotEmpty() ->
        TunDecision.FallBack(TunRefusal.NODE_ADDRESS_NOT_LITERAL, addresses.unresolvable.joinToString(", "))
    // An empty scan with nothing unresolvable still refuses, with an empty detail.
    addresses.addresses.isEmpty() -> TunDecision.FallBack(TunRefusal.NODE_ADDRESS_NOT_LITERAL, "")
    else -> TunDecision.Use(
        adapter, addresses.addresses, defaultRoute,
        defaultRouteInterfaceIndex,
    )
}

const val DEFAULT_MTU = 1500

const val WINTUN_FILE_NAME = "wintun.dll"

/**
 * If this name is taken, nextAdapterName turns it into "opendoor1".
 */
const val DEFAULT_ADAPTER_NAME = "opendoor0"
const val DEFAULT_ADAPTER_DESC = "OpenDoor VPN"
