package xyz.obnorel.client.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

/** The window's log in the data folder: one timed line per [append]; write errors are swallowed. */
internal class DesktopLog(private val path: Path) {
    fun append(line: String) {
        runCatching {
            path.parent?.let { Files.createDirectories(it) }
            Files.writeString(path, "${Instant.now()} $line${System.lineSeparator()}", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }

    /** Where the log is written, for the user. */
    fun location(): String = path.toString()
}
