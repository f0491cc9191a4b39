package xyz.obnorel.client.desktop

import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Folders where a diagnostics report is visible to the user, most visible first.
 * A folder that cannot be resolved is null.
 */
internal fun visibleReportFolders(): List<Path?> = listOf(
    knownFolder(KnownFolders.FOLDERID_Downloads),
    knownFolder(KnownFolders.FOLDERID_Documents),
    // Profile root as a last visible spot.
    System.getProperty("user.home")?.takeIf(String::isNotBlank)?.let(Paths::get),
)

private fun knownFolder(id: Guid.GUID): Path? {
    // Any failure, including one thrown by the shell call, becomes null, so the list keeps its
    // positions.
    return runCatching { Paths.get(Shell32Util.getKnownFolderPath(id)) }.getOrNull()
}

/**
 * Writes to the first folder that takes the file; the fallback is used only when every
 * folder refuses it. Returns the created path.
 */
internal fun writeDiagnosticsReport(
    text: String,
    fileName: String,
    folders: List<Path?>,
    fallback: Path,
): Path {
    for (folder in folders) {
        // Null or non-directory entries are skipped without trying a write.
        if (folder == null || !Files.isDirectory(folder)) continue
        val target = folder.resolve(fileName)
        // A failed write moves on to the next folder; an existing file of that name is
        // overwritten.
        if (runCatching { Files.writeString(target, text) }.isSuccess) return target
    }
    val target = fallback.resolve(fileName)
    // Not guarded: a failure here propagates to the caller.
    Files.writeString(target, text)
    return target
}

/** Opens Explorer with [file] selected. */
internal fun showInExplorer(file: Path) {
    // Output is merged and discarded so the child never blocks on a full pipe; start() does not
    // wait for it.
    ProcessBuilder(explorerSelectCommand(file))
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()
}

/** Explorer command line that opens the containing folder with [file] selected. */
internal fun explorerSelectCommand(file: Path): List<String> =
    listOf("explorer.exe", "/select,", file.toString())
