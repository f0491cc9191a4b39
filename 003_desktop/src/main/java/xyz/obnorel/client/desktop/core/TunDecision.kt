/*
 * Models the choice between a TUN adapter and the system proxy. Use carries the adapter, the node
 * addresses routed around it, and the default route (with an optional interface index) that they
 * leave through. FallBack names a TunRefusal with an optional detail. TunnelMode records which of
 * the two modes actually runs.
 */
package xyz.obnorel.client.desktop.core

import xyz.obnorel.client.desktop.platform.DefaultRoute

/** Решение [decideTunMode]: поднимать TUN или остаться на системном прокси. */
sealed interface TunDecision {
    /** TUN: адаптер, адреса узлов для обходных маршрутов и маршрут по умолчанию, через который они идут. */
    data class Use(
        val adapter: TunAdapter,
        val bypassAddresses: List<String>,
        val via: DefaultRoute,
        val viaInterfaceIndex: Int?,
    ) : TunDecision

    /** Откат на системный прокси по причине [reason]; [detail] — пояснение. */
    data class FallBack(val reason: TunRefusal, val detail: String = "") : TunDecision
}

/** Почему TUN не используется. */
enum class TunRefusal {
    NOT_REQUESTED,
    NOT_WINDOWS,
    NOT_ELEVATED,
    SERVICE_UNAVAILABLE,
    WINTUN_MISSING,
    NO_DEFAULT_ROUTE,
    NODE_ADDRESS_NOT_LITERAL,
}

/** Режим, в котором фактически работает туннель. */
enum class TunnelMode { TUN, SYSTEM_PROXY }
