/*
 * Reads Windows routing and `netsh` output to find the IPv4 default routes, interface indexes and
 * interface names, and builds the argument lists for `route add` and `route delete`. Managed
 * routes are saved with renderRouteState and read back with parseRouteState as tab-separated text.
 * bypassRoutesFor sends single host addresses through the current default gateway, while
 * defaultRouteHalvesVia sends the rest of the IPv4 space to a tunnel gateway. The parsers skip any
 * line they cannot read and return null or an empty list instead of throwing.
 */
package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.core.isIpv4Literal

// Parses the IPv4 default routes (0.0.0.0/0.0.0.0) out of `route print` output.
public fun parseDefaultRoutes(routePrintOutput: String): List<DefaultRoute> =
    routePrintOutput
        .lineSequence()
        .mapNotNull { line ->
            val columns = line.trim().split(WHITESPACE)
            // Only rows with exactly five columns can be routes, so header and title lines drop
            // out here.
            if (columns.size != 5) return@mapNotNull null
            val (destination, mask, gateway, interfaceAddress, metricText) = columns
            if (destination != "0.0.0.0" || mask != "0.0.0.0") return@mapNotNull null
            if (!gateway.isIpv4Literal() || gateway == "0.0.0.0") return@mapNotNull null
            if (!interfaceAddress.isIpv4Literal()) return@mapNotNull null
            val metric = metricText.toIntOrNull() ?: return@mapNotNull null
            DefaultRoute(gateway, interfaceAddress, metric)
        }.toList()

/**
 * The lowest metric wins, and on a tie the first route in list order is kept; an empty list gives
 * null.
 */
public fun chooseDefaultRoute(routes: List<DefaultRoute>): DefaultRoute? = routes.minByOrNull { it.metric }

public fun parseDefaultRouteInterfaceIndex(
    netshRouteOutput: String,
    gateway: String,
): Int? =
    netshRouteOutput.lineSequence().firstNotNullOfOrNull { line ->
        val columns = line.trim().split(WHITESPACE)
        val prefixIndex = columns.indexOf("0.0.0.0/0")
        if (prefixIndex < 0 || columns.size < prefixIndex + 3) return@firstNotNullOfOrNull null
        val interfaceIndex = columns[prefixIndex + 1].toIntOrNull() ?: return@firstNotNullOfOrNull null
        if (columns.drop(prefixIndex + 2).joinToString(" ") == gateway) interfaceIndex else null
    }

public fun parseInterfaceIndexByName(
    netshInterfacesOutput: String,
    name: String,
): Int? =
    netshInterfacesOutput.lineSequence().firstNotNullOfOrNull { line ->
        val columns = line.trim().split(WHITESPACE)
        if (columns.size < 5) return@firstNotNullOfOrNull null
        val index = columns[0].toIntOrNull() ?: return@firstNotNullOfOrNull null
        // Columns 1 and 2 must be numeric, so header rows are rejected, and column 3 is skipped.
        // The name is every column from index 4 joined with single spaces, so runs of whitespace
        // inside a name collapse before the exact comparison.
        if (columns[1].toLongOrNull() == null || columns[2].toLongOrNull() == null) return@firstNotNullOfOrNull null
        if (columns.drop(4).joinToString(" ") == name) index else null
    }

public fun parseInterfaceNameByIndex(
    netshInterfacesOutput: String,
    index: Int,
): String? =
    netshInterfacesOutput.lineSequence().firstNotNullOfOrNull { line ->
        val columns = line.trim().split(WHITESPACE)
        if (columns.size < 5) return@firstNotNullOfOrNull null
        val parsedIndex = columns[0].toIntOrNull() ?: return@firstNotNullOfOrNull null
        if (parsedIndex != index ||
            columns[1].toLongOrNull() == null ||
            columns[2].toLongOrNull() == null
        ) {
            return@firstNotNullOfOrNull null
        }
        // A blank name gives null, so the search moves on to later lines.
        columns
            .drop(4)
            .joinToString(" ")
            .takeIf(String::isNotBlank)
    }

public fun parseInterfaceNameByAddress(
    netshAddressesOutput: String,
    address: String,
): String? {
    // A quoted interface name starts a section; the address lines below it belong to that interface.
    var currentInterface: String? = null
    // The lambda reads and writes currentInterface as the lazy sequence goes line by line, so each
    // address line is matched against the most recent section above it.
    return netshAddressesOutput.lineSequence().firstNotNullOfOrNull { line ->
        val firstQuote = line.indexOf('"')
        val lastQuote = line.lastIndexOf('"')
        // A blank quoted name resets the section to null, so addresses listed under it cannot
        // match.
        if (firstQuote >= 0 && lastQuote > firstQuote) {
            currentInterface = line.substring(firstQuote + 1, lastQuote).takeIf(String::isNotBlank)
            return@firstNotNullOfOrNull null
        }

        // The address must equal a whole token. A match before any section header gives null, and
        // the search goes on.
        line
            .trim()
            .split(WHITESPACE)
            .any { it == address }
            .takeIf { it }
            ?.let { currentInterface }
    }
}

public fun addRouteCommand(route: ManagedRoute): List<String> =
    buildList {
        add("route")
        add("add")
        add(route.destination)
        add("mask")
        add(route.mask)
        add(route.gateway)
        add("metric")
        add(route.metric.toString())
        // The interface is appended as "if N" only when an index is set.
        route.interfaceIndex?.let {
            add("if")
            add(it.toString())
        }
    }

public fun deleteRouteCommand(route: ManagedRoute): List<String> =
    buildList {
        add("route")
        add("delete")
        add(route.destination)
        add("mask")
        add(route.mask)
        add(route.gateway)
        // Unlike addRouteCommand, no metric is passed when deleting.
        route.interfaceIndex?.let {
            add("if")
            add(it.toString())
        }
    }

// One tab-separated line per route; a non-empty state ends with a newline.
public fun renderRouteState(routes: List<ManagedRoute>): String =
    routes.joinToString(
        postfix = if (routes.isEmpty()) "" else "\n",
        separator = "\n",
    ) { route ->
        listOf(
            route.destination,
            route.mask,
            route.gateway,
            route.interfaceIndex?.toString().orEmpty(),
            route.metric.toString(),
        ).joinToString("\t")
    }

public fun parseRouteState(text: String): List<ManagedRoute> =
    text.lineSequence().mapNotNull { line ->
        val columns = line.trim().split('\t')
        // Three to five columns are accepted. When the metric column is missing, the metric
        // defaults to 1.
        if (columns.size !in 3..5) return@mapNotNull null
        if (!columns[0].isIpv4Literal() || !columns[1].isIpv4Literal() || !columns[2].isIpv4Literal()) return@mapNotNull null
        val interfaceIndex = columns.getOrNull(3)?.takeIf(String::isNotBlank)?.toIntOrNull()
        if (columns.size == 4 && interfaceIndex == null) return@mapNotNull null
        if (columns.size == 5 && columns[3].isNotBlank() && interfaceIndex == null) return@mapNotNull null
        if (columns.size == 5 && columns[4].toIntOrNull() == null) return@mapNotNull null
        ManagedRoute(
            destination = columns[0],
            mask = columns[1],
            gateway = columns[2],
            interfaceIndex = interfaceIndex,
            metric = columns.getOrNull(4)?.toIntOrNull() ?: 1,
        )
    }.toList()

public fun bypassRoutesFor(
    addresses: List<String>,
    via: DefaultRoute,
    interfaceIndex: Int? = null,
): List<ManagedRoute> =
    addresses.distinct().map {
        // Duplicate addresses are removed first. The interfaceIndex argument is used as given and
        // is not taken from via.
        ManagedRoute(it, HOST_MASK, via.gateway, interfaceIndex)
    }

// Two /1 routes cover the whole IPv4 space and take precedence over the /0 default route.
public fun defaultRouteHalvesVia(
    tunnelGateway: String,
    interfaceIndex: Int?,
): List<ManagedRoute> =
    listOf(
        ManagedRoute(LOWER_HALF, HALF_MASK, tunnelGateway, interfaceIndex),
        ManagedRoute(UPPER_HALF, HALF_MASK, tunnelGateway, interfaceIndex),
    )

private val WHITESPACE = Regex("\\s+")
public const val HOST_MASK: String = "255.255.255.255"
public const val LOWER_HALF: String = "0.0.0.0"
public const val UPPER_HALF: String = "128.0.0.0"
public const val HALF_MASK: String = "128.0.0.0"
