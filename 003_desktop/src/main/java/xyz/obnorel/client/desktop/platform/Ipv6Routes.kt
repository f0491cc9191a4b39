package xyz.obnorel.client.desktop.platform

import java.nio.file.Files
import java.nio.file.Path

class Ipv6Routes(
    private val statePath: Path,
    private val run: (List<String>) -> ProcessResult = { runProcess(it) },
) {
    private val lock = Any()

    /** A state file on disk means routes are withdrawn. Never throws. */
    fun engaged(): Boolean = runCatching { Files.isRegularFile(statePath) }.getOrDefault(false)

    /**
     * Record the routes before deleting them, so a crash mid-delete can be
     * restored. Returns how many deletions succeeded. The state file is kept
     * even when some deletions fail.
     */
    fun engage(routes: List<Ipv6DefaultRoute>): Int = synchronized(lock) {
        // An empty list writes no state file, so engaged() stays false and release() has nothing
        // to restore.
        if (routes.isEmpty()) return 0
        statePath.parent?.let { Files.createDirectories(it) }
        // This overwrites any earlier state file, and an I/O failure here throws before any route
        // is deleted.
        Files.writeString(statePath, renderIpv6State(routes))
        routes.count { run(deleteIpv6DefaultCommand(it)).exitCode == 0 }
    }

    /**
     * Restore the recorded routes, delete the state file, return success.
     * Routes that still fail to re-add are kept in the state file for a later retry.
     */
    fun release(): Boolean = synchronized(lock) {
        // A missing or unreadable state file counts as nothing to restore and yields true.
        val saved = runCatching {
            if (Files.isRegularFile(statePath)) parseIpv6State(Files.readString(statePath)) else null
        }.getOrNull() ?: return true

        val stillFailed = saved.filterNot { run(addIpv6DefaultCommand(it)).exitCode == 0 }
        if (stillFailed.isEmpty()) {
            runCatching { Files.deleteIfExists(statePath) }
            true
        } else {
            // Only the failures are kept, so a retry does not re-add routes already restored.
            runCatching { Files.writeString(statePath, renderIpv6State(stillFailed)) }
            false
        }
    }
}

/**
 * `netsh interface ipv6 show route` columns: Publish, Type, Met, Prefix, Idx, Gateway/Interface.
 */
fun showIpv6RoutesCommand(): List<String> = listOf("netsh", "interface", "ipv6", "show", "route")

fun parseIpv6DefaultRoutes(showRouteOutput: String): List<Ipv6DefaultRoute> =
    showRouteOutput.lineSequence().mapNotNull { raw ->
        val cols = raw.trim().split(Regex("\\s+"))
        if (cols.size < 6) return@mapNotNull null
        // Same column layout as the IPv4 parser, anchored on the ::/0 prefix. "No Manual 256 ::/0
        // 7 fe80::1" gives metric 256, index 7, gateway fe80::1.
        val prefix = cols.indexOf("::/0")
        if (prefix < 0) return@mapNotNull null
        val metric = cols.getOrNull(prefix - 1)?.toIntOrNull() ?: return@mapNotNull null
        val idx = cols.getOrNull(prefix + 1)?.toIntOrNull() ?: return@mapNotNull null
        val gateway = cols.getOrNull(prefix + 2) ?: return@mapNotNull null
        // A colon is the only address check; it drops rows whose last column is an interface name
        // without one.
        if (!gateway.contains(':')) return@mapNotNull null
        Ipv6DefaultRoute(idx, gateway, metric)
    }.toList()

/**
 * Interface and next hop match the add command, so a recorded route can be re-added as it was.
 */
fun deleteIpv6DefaultCommand(route: Ipv6DefaultRoute): List<String> =
    listOf("netsh", "interface", "ipv6", "delete", "route",
        "::/0", "interface=${route.interfaceIndex}", "nexthop=${route.gateway}")

fun addIpv6DefaultCommand(route: Ipv6DefaultRoute): List<String> =
    listOf("netsh", "interface", "ipv6", "add", "route",
        "::/0", "interface=${route.interfaceIndex}", "nexthop=${route.gateway}", "metric=${route.metric}")

/**
 * Same tab-separated format as the IPv4 state file, for example index 7, fe80::1 and metric 256 on
 * one line.
 */
fun renderIpv6State(routes: List<Ipv6DefaultRoute>): String =
    routes.joinToString(separator = "\n", postfix = if (routes.isEmpty()) "" else "\n") { "${it.interfaceIndex}\t${it.gateway}\t${it.metric}" }

fun parseIpv6State(text: String): List<Ipv6DefaultRoute> =
    text.lineSequence().mapNotNull { raw ->
        val cols = raw.trim().split('\t')
        if (cols.size != 3) return@mapNotNull null
        val idx = cols[0].toIntOrNull() ?: return@mapNotNull null
        val met = cols[2].toIntOrNull() ?: return@mapNotNull null
        if (!cols[1].contains(':')) return@mapNotNull null
        Ipv6DefaultRoute(idx, cols[1], met)
    }.toList()
