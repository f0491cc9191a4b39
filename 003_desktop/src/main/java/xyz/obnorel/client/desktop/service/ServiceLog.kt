/*
 * Appends timestamped lines to a log file, creating parent directories first; runCatching discards
 * any exception, so a failed write is silently lost.
 */
package xyz.obnorel.client.desktop.service

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

// Ошибки записи лога проглатываются.
internal class ServiceLog(private val path: Path) {
    fun write(line: String) {
        runCatching {
            // A bare file name has no parent, so no directories are created.
            path.parent?.let { Files.createDirectories(it) }
            // CREATE with APPEND makes a missing file and otherwise adds to its end; each line
            // starts with a UTC ISO-8601 instant.
            Files.writeString(
                path,
                "${Instant.now()} $line${System.lineSeparator()}",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND,
            )
        }
    }
}
