/*
 * Wraps the service's log writer so the window keeps its own log file, and can tell the user where
 * that file is.
 */
package xyz.obnorel.client.desktop

import java.nio.file.Path
import xyz.obnorel.client.desktop.service.ServiceLog

/** The window's log in the data folder: the service log's timed lines, write errors swallowed, in its own file. */
internal class DesktopLog(private val path: Path) {
    private val file = ServiceLog(path)

    fun append(line: String) = file.write(line)

    /** Where the log is written, for the user. */
    fun location(): String = path.toString()
}
