package xyz.obnorel.client.desktop.service

import java.nio.file.Files
import java.nio.file.Path

/**
 * A filesystem stop flag: the presence of the file at [path] requests a stop.
 */
class ServiceStopFlag(
    val path: Path = ServiceInstallation.dataDir().resolve(FILE_NAME),
) {
    /** Whether the flag file is present; false if that cannot be checked. */
    fun requested(): Boolean = runCatching { Files.exists(path) }.getOrDefault(false)

    /** Raise the flag, creating its parent directories as needed. */
    fun raise() {
        // A bare file name has no parent, so no directories are created.
        path.parent?.let(Files::createDirectories)
        // Files.createFile throws if the file exists, so raising an already raised flag is
        // skipped.
        if (!Files.exists(path)) {
            Files.createFile(path)
        }
    }

    /** Lower the flag, ignoring failures. */
    fun clear() {
        runCatching { Files.deleteIfExists(path) }
    }

    companion object {
        const val FILE_NAME = "stop.request"
    }
}
