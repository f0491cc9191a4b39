package xyz.obnorel.client.desktop.platform

/** A single Windows IPv4 default route (0.0.0.0/0). */
data class Ipv4DefaultRoute(val interfaceIndex: Int, val gateway: String, val metric: Int)
