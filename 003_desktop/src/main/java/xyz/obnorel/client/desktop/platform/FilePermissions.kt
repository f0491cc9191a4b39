package xyz.obnorel.client.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.util.EnumSet
import java.util.LinkedHashSet

/**
 * Restricts a file or directory to its owner, on POSIX or ACL filesystems.
 * Returns false when neither view is available or the change fails.
 */
internal fun restrictToOwner(path: Path): Boolean = runCatching {
    val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java)
    when {
        posix != null -> {
            // Directories need execute to be entered.
            val perms = if (Files.isDirectory(path)) {
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE)
            } else {
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            }
            posix.setPermissions(perms)
            true
        }
        else -> {
            val acl = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
                ?: return false
            // Grant access to both the current user and the file's owner, whichever can be resolved.
            val owner = LinkedHashSet<UserPrincipal>()
            // A failed lookup is ignored so the file owner can still be tried; the set drops the
            // duplicate when both are the same principal.
            runCatching {
                owner.add(path.fileSystem.userPrincipalLookupService.lookupPrincipalByName(System.getProperty("user.name")))
            }
            runCatching { owner.add(Files.getOwner(path)) }
            // An empty list would leave no one with access, so give up instead.
            if (owner.isEmpty()) return false
            val aces = owner.map { who ->
                AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(who)
                    .setPermissions(EnumSet.allOf(AclEntryPermission::class.java))
                    .build()
            }
            // setAcl replaces the whole list, so any other entry, inherited ones included, is
            // dropped and only these principals keep access.
            acl.setAcl(aces)
            true
        }
    }
}.getOrDefault(false)
