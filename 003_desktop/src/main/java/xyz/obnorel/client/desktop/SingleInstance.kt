package xyz.obnorel.client.desktop

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Single-instance guard via an exclusive file lock. The OS lock is released
 * automatically on process exit, so a crash never leaves a stale "already running".
 * Held-channel list keeps the channel reachable so the lock isn't garbage-collected
 * while alive.
 */
internal class SingleInstance(private val path: Path) {
    fun acquire(): Boolean = runCatching {
        val p = path.parent
        if (p != null) Files.createDirectories(p)
        val ch = FileChannel.open(
            path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE,
        )
        // OverlappingFileLockException means this JVM already holds a lock on the file, for
        // example from an earlier acquire(), so treat it as another instance running.
        val lock = try {
            ch.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            // Close the unlocked channel so a refused acquire leaks no file handle.
            ch.close()
            false
        } else {
            // Never removed, so the lock lasts until the process exits.
            held.add(ch to lock)
            true
        }
    }.getOrElse {
        // Can't even create the lockfile (unwritable state dir): don't lock the user
        // out of their own app over it.
        true
    }

    companion object {
        const val FILE_NAME = "instance.lock"
        private val held = mutableListOf<Pair<FileChannel, FileLock>>()
    }
}
