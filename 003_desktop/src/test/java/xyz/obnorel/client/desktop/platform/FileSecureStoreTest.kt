/*
 * Checks that FileSecureStore persists through its file. Puts and a remove made on one instance
 * must be visible to a new instance. The file must be readable and writable by its owner only, and
 * no temporary files may remain.
 */
package xyz.obnorel.client.desktop.platform

import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission.OWNER_READ
import java.nio.file.attribute.PosixFilePermission.OWNER_WRITE
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class FileSecureStoreTest {
    @Test
    fun `values survive a new store on the same owner-only file, with no temporaries left`() = runBlocking<Unit> {
        // The user directory is not created here, so the store's first write has to create it.
        val dir = Files.createTempDirectory("store").resolve("user")
        val file = dir.resolve("secure.json")
        FileSecureStore(file).run {
            put("jwt", "token-1")
            put("device", "d-1")
            put("jwt", "token-2")
            remove("device")
        }
        val reopened = FileSecureStore(file)
        assertEquals("token-2", reopened.get("jwt"))
        assertNull(reopened.get("device"))
        // getPosixFilePermissions needs a POSIX file system and throws elsewhere.
        assertEquals(setOf(OWNER_READ, OWNER_WRITE), Files.getPosixFilePermissions(file))
        assertEquals(listOf(file), dir.listDirectoryEntries())

        // A write that fails reaches the caller instead of passing for a stored secret.
        assertFailsWith<IOException> { FileSecureStore(file.resolve("under-a-file.json")).put("jwt", "token-3") }
    }
}
