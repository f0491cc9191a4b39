package xyz.obnorel.client.desktop.platform

import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import xyz.obnorel.client.platform.SecureStore

/**
 * File-backed [SecureStore] for the JVM desktop. The data lives in a file restricted to the current user, all access
 * is serialised inside the store by a mutex, and writes go to a temporary file before being atomically renamed into
 * place. A crash mid-write therefore leaves either the previous complete file or the new one, never a half-written
 * file, and concurrent coroutines cannot interleave their read-modify-write.
 *
 * Stale temporaries can be left behind if the process is killed between creating one and renaming it over the store.
 * They are inert (the rename never happened) but would otherwise accumulate, so construction and every write sweep the
 * directory for `store….tmp` files older than a minute and remove any that match, leaving freshly-created ones (which
 * a concurrent writer may still be about to rename) untouched.
 */
public class FileSecureStore(
    private val file: Path,
) : SecureStore {
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val serializer =
        MapSerializer(String.serializer(), String.serializer())
    /**
     * Not reentrant: code already inside withLock must use readAll and writeAll directly, never
     * get, put or remove, or it suspends forever.
     */
    private val mutex = Mutex()

    init {
        // Best effort: a leftover temporary of the store must never prevent the store from opening.
        sweepStaleTemporaries()
    }

    /**
     * Removes leftover `store….tmp` files next to the store that have not been touched for a while and so
     * can only be garbage. Failures are ignored: the sweep then simply runs again on the next open or write.
     */
    private fun sweepStaleTemporaries() {
        runCatching {
            val dir = file.parent ?: return
            if (!Files.isDirectory(dir)) return
            // For example, at 1,000,000 ms the threshold is 940,000, so only files last modified
            // before then are removed.
            val threshold = System.currentTimeMillis() - STALE_TEMPORARY_MILLIS
            Files.list(dir).use { entries ->
                entries
                    .filter { path ->
                        val name = path.fileName.toString()
                        // Same prefix and suffix that writeAll passes to createTempFile, which
                        // puts a random part between them.
                        name.startsWith("store") && name.endsWith(".tmp")
                    }.filter { path ->
                        runCatching { Files.getLastModifiedTime(path).toMillis() < threshold }.getOrDefault(false)
                    }.forEach { path -> runCatching { Files.deleteIfExists(path) } }
            }
        }
    }

    override suspend fun get(key: String): String? = mutex.withLock { withContext(Dispatchers.IO) { readAll()[key] } }

    override suspend fun put(key: String, value: String) {
        // Adding a pair for an existing key replaces its value.
        mutex.withLock { withContext(Dispatchers.IO) { writeAll(readAll() + (key to value)) } }
    }

    override suspend fun remove(key: String) {
        mutex.withLock { withContext(Dispatchers.IO) { writeAll(readAll() - key) } }
    }

    private fun readAll(): Map<String, String> =
        try {
            if (!Files.isRegularFile(file)) {
                emptyMap()
            } else {
                json.decodeFromString(serializer, Files.readString(file))
            }
        } catch (e: Exception) {
            // A store that cannot be decoded reads as empty, so the next put or remove writes a
            // file holding only that one change. A failed read is thrown: put and remove never
            // write over secrets that could not be read.
            if (e is IOException && e !is CharacterCodingException) throw e
            emptyMap()
        }

    private fun writeAll(values: Map<String, String>) {
        // A failed write is thrown to the caller of put or remove; the sweep below still runs.
        try {
            Files.createDirectories(file.parent)
            // Keep the per-user directory private as well.
            restrictToOwner(file.parent)
            // Write to a sibling temporary first and rename over the store so a crash can never truncate the file.
            val tmp = Files.createTempFile(file.parent, "store", ".tmp")
            restrictToOwner(tmp)
            Files.writeString(tmp, json.encodeToString(serializer, values))
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            restrictToOwner(file)
        } finally {
            // Clear old temporaries left by killed writers so they do not pile up between two store opens.
            sweepStaleTemporaries()
        }
    }

    private companion object {
        /**
         * How old a `store….tmp` file has to be before it is considered garbage. A live writer holds its
         * temporary only between creating it and renaming it over the store, so a whole minute leaves a wide margin.
         */
        const val STALE_TEMPORARY_MILLIS = 60_000L
    }
}
