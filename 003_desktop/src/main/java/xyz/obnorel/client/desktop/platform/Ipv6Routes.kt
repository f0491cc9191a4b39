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
