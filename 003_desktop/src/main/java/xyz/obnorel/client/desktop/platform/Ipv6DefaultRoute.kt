package xyz.obnorel.client.desktop.platform

/** A single Windows IPv6 default route (::/0). */
data class Ipv6DefaultRoute(val interfaceIndex: Int, val gateway: String, val metric: Int)
