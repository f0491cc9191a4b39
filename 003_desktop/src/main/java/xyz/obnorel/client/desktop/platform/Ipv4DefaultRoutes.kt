/*
 * Builds the netsh commands that list, delete and re-add IPv4 default routes, and turns the route
 * listing into Ipv4DefaultRoute values. The routes can be saved as tab-separated text with
 * renderIpv4State and read back with parseIpv4State, which feeds the re-add commands. Rows that do
 * not parse are dropped silently.
 */
package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.core.isIpv4Literal

/** `netsh interface ipv4 show route`: columns are Publish, Type, Met, Prefix, Idx, Gateway/Interface. */
fun showIpv4RoutesCommand(): List<String> = listOf("netsh", "interface", "ipv4", "show", "route")

fun parseIpv4DefaultRoutes(showRouteOutput: String): List<Ipv4DefaultRoute> =
    showRouteOutput.lineSequence().mapNotNull { raw ->
        val cols = raw.trim().split(Regex("\\s+"))
        if (cols.size < 6) return@mapNotNull null
        val prefix = cols.indexOf("0.0.0.0/0")
        if (prefix < 0) return@mapNotNull null
        val metric = cols.getOrNull(prefix - 1)?.toIntOrNull() ?: return@mapNotNull null
        val idx = cols.getOrNull(prefix + 1)?.toIntOrNull() ?: return@mapNotNull null
        val gateway = cols.getOrNull(prefix + 2) ?: return@mapNotNull null
        if (!gateway.isIpv4Literal() || gateway == "0.0.0.0") return@mapNotNull null
        Ipv4DefaultRoute(idx, gateway, metric)
    }.toList()

fun deleteIpv4DefaultCommand(route: Ipv4DefaultRoute): List<String> =
    listOf("netsh", "interface", "ipv4", "delete", "route",
        "prefix=0.0.0.0/0", "interface=${route.interfaceIndex}", "nexthop=${route.gateway}")

fun addIpv4DefaultCommand(route: Ipv4DefaultRoute): List<String> =
    listOf("netsh", "interface", "ipv4", "add", "route",
        "prefix=0.0.0.0/0", "interface=${route.interfaceIndex}", "nexthop=${route.gateway}", "metric=${route.metric}", "store=active")

/**
 * A trailing newline is added only when the list is non-empty.
 */
fun renderIpv4State(routes: List<Ipv4DefaultRoute>): String =
    routes.joinToString(separator = "\n", postfix = if (routes.isEmpty()) "" else "\n") { "${it.interfaceIndex}\t${it.gateway}\t${it.metric}" }

fun parseIpv4State(text: String): List<Ipv4DefaultRoute> =
    text.lineSequence().mapNotNull { raw ->
        val cols = raw.trim().split('\t')
        // The empty line after the trailing newline splits into one field and is skipped here.
        if (cols.size != 3) return@mapNotNull null
        val idx = cols[0].toIntOrNull() ?: return@mapNotNull null
        val met = cols[2].toIntOrNull() ?: return@mapNotNull null
        if (!cols[1].isIpv4Literal()) return@mapNotNull null
        Ipv4DefaultRoute(idx, cols[1], met)
    }.toList()
