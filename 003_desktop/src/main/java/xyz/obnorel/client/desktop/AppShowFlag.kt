package xyz.obnorel.client.desktop

import java.nio.file.Files
import java.nio.file.Path

/**
 * A cross-process "raise the main window" flag file that lives in the app's default data
 * directory.
 */
class AppShowFlag(
    val path: Path = DesktopGraph.defaultDataDir().resolve(FILE_NAME),
) {
    /** Whether the main window has been asked to raise. */
    fun requested(): Boolean = Files.exists(path)

    /** Raise the flag, creating the data directory first. */
    fun raise() {
        path.parent?.let { Files.createDirectories(it) }
        // Skipping an existing file keeps repeat raises from throwing.
        if (!Files.exists(path)) Files.createFile(path)
    }

    /** Lower it. Best-effort: failures are ignored. */
    fun clear() {
        runCatching { Files.deleteIfExists(path) }
    }

    companion object {
        /**
         * Lives in DesktopGraph.defaultDataDir(), unlike the quit flag, which uses
         * ServiceInstallation.dataDir().
         */
        const val FILE_NAME = "show.request"
    }
}
