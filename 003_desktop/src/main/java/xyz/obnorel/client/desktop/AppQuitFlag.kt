package xyz.obnorel.client.desktop

import xyz.obnorel.client.desktop.service.ServiceInstallation
import java.nio.file.Files
import java.nio.file.Path

/**
 * The cross-process "main window asked to quit" signal, kept as a flag file in
 * [ServiceInstallation.dataDir].
 */
class AppQuitFlag(
    val path: Path = ServiceInstallation.dataDir().resolve(FILE_NAME),
) {
    /** Whether the main window has asked the supervising process to quit the app. */
    fun requested(): Boolean = Files.exists(path)

    /** Raise the flag, creating the data directory first. */
    fun raise() {
        path.parent?.let { Files.createDirectories(it) }
        // createFile throws if the file already exists, so this check makes a second raise a
        // no-op.
        if (!Files.exists(path)) Files.createFile(path)
    }

    /** Lower it. Best-effort: failures are ignored. */
    fun clear() {
        // deleteIfExists makes clearing an unraised flag harmless; other I/O errors are swallowed.
        runCatching { Files.deleteIfExists(path) }
    }

    companion object {
        const val FILE_NAME = "quit.request"

        /** How often the supervising process looks for the flag, in milliseconds. */
        const val POLL_MILLIS = 500L
    }
}
