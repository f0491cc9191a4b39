/*
 * Takes IPv4 default routes out of the routing table and records them in a state file so they can
 * be added back later. The file's existence marks the switch as engaged. engage merges new routes
 * into the saved set before deleting them, reassert runs engage again for defaults that have
 * reappeared, and release re-adds the saved routes. All public methods except engaged run under
 * one lock.
 */
package xyz.obnorel.client.desktop.platform

import java.nio.file.Files
import java.nio.file.Path

class KillSwitchRoutes(
    private val statePath: Path,
    private val run: (List<String>) -> ProcessResult = { command -> runProcess(command) },
) {
    private val lock = Any()

    // Any I/O error counts as not engaged.
    fun engaged(): Boolean = runCatching { Files.isRegularFile(statePath) }.getOrDefault(false)

    fun engage(routes: List<Ipv4DefaultRoute>): Int {
        return synchronized(lock) {
            if (routes.isEmpty()) return@synchronized 0
            statePath.parent?.let(Files::createDirectories)
            val merged = (saved() + routes).distinctBy { it.interfaceIndex to it.gateway }
            // The file is written before any delete runs, so every route is on disk before it is
            // removed.
            Files.writeString(statePath, renderIpv4State(merged))
            var removed = 0
            for (route in routes) {
                if (run(deleteIpv4DefaultCommand(route)).exitCode == 0) removed++
            }
            // The result counts successful deletes, not recorded routes.
            removed
        }
    }

    fun reassert(currentDefaults: () -> List<Ipv4DefaultRoute>): Int {
        return synchronized(lock) {
            // Once release has removed the file, this does nothing.
            if (!engaged()) return@synchronized 0
            val defaults = currentDefaults()
            if (defaults.isEmpty()) 0 else engage(defaults)
        }
    }

    fun saved(): List<Ipv4DefaultRoute> {
        return synchronized(lock) {
            runCatching {
                if (Files.isRegularFile(statePath)) {
                    parseIpv4State(Files.readString(statePath))
                } else {
                    emptyList()
                }
            }.getOrDefault(emptyList())
        }
    }

    fun release(): Boolean {
        return synchronized(lock) {
            val text = runCatching {
                if (Files.isRegularFile(statePath)) Files.readString(statePath) else null
            }.getOrNull() ?: return@synchronized true

            val saved = parseIpv4State(text)
            // A file with no IPv4 entries is parsed in the older route format.
            if (saved.isEmpty()) return@synchronized releaseLegacy(text)

            // A route fails only if the add command fails and the route is still missing from the
            // table.
            val failed = saved.filter { route ->
                run(addIpv4DefaultCommand(route)).exitCode != 0 && !present(route)
            }
            if (failed.isEmpty()) {
                runCatching { Files.deleteIfExists(statePath) }
                true
            } else {
                // Only the failed routes are kept, so the next release retries just those.
                runCatching { Files.writeString(statePath, renderIpv4State(failed)) }
                false
            }
        }
    }

    private fun present(route: Ipv4DefaultRoute): Boolean {
        return runCatching {
            parseIpv4DefaultRoutes(run(showIpv4RoutesCommand()).stdout).any {
                it.gateway == route.gateway && it.interfaceIndex == route.interfaceIndex
            }
        }.getOrDefault(false)
    }

    private fun releaseLegacy(text: String): Boolean {
        // Empty or unparsable content deletes the file and reports success.
        val legacy = runCatching { parseRouteState(text) }.getOrDefault(emptyList())
        if (legacy.isEmpty()) {
            runCatching { Files.deleteIfExists(statePath) }
            return true
        }
        val failed = legacy.filter { run(addRouteCommand(it)).exitCode != 0 }
        return if (failed.isEmpty()) {
            runCatching { Files.deleteIfExists(statePath) }
            true
        } else {
            runCatching { Files.writeString(statePath, renderRouteState(failed)) }
            false
        }
    }
}

fun defaultRoutesToManaged(routes: List<DefaultRoute>, interfaceIndex: Int?): List<ManagedRoute> =
    routes.map { route ->
        ManagedRoute("0.0.0.0", "0.0.0.0", route.gateway, interfaceIndex, route.metric)
    }
