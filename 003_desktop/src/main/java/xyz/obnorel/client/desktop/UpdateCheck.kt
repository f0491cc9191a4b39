/*
 * Runs one update check under a shared lock. It fetches the manifest from the current mirror and
 * verifies it. When the manifest offers a newer version, it downloads the installer and hashes it.
 * Status and busy states are updated for the screen at each step. The returned report carries the
 * verified manifest, or null, plus whether the mirror answered at all.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.desktop.update.UpdateCheckReport
import xyz.obnorel.client.desktop.update.UpdateVerifier
import xyz.obnorel.client.desktop.update.isNewerVersion
import xyz.obnorel.client.desktop.update.withoutFilePaths

/**
 * One update check: the panel's manifest, verified with the pinned key, then — when it offers a
 * newer version — the installer, downloaded and matched against the manifest's sha256. A check
 * already running makes this one return at once.
 */
internal suspend fun runUpdateCheck(
    updateLock: Mutex,
    updateStatus: MutableState<Phrase>,
    updateBusy: MutableState<Boolean>,
    graph: DesktopGraph,
    scope: ApplicationScope,
    updateFile: MutableState<Path?>,
    updateVersion: MutableState<String>,
): UpdateCheckReport {
    // When another check holds the lock, this returns before the try. No state changes, and the
    // finally block never unlocks a lock it did not take.
    if (!updateLock.tryLock()) return UpdateCheckReport(null, reached = false)
    var reached = false
    try {
        updateBusy.value = true
        updateStatus.value = Phrase.of(Str.UPDATE_CHECKING)
        val text = withContext(Dispatchers.IO) { URI(graph.mirrors.current() + UPDATE_MANIFEST_PATH).toURL().readText() }
        // This is set only once the manifest text has arrived. A bad signature or a failed
        // download still reports the mirror as reached.
        reached = true
        val manifest = UpdateVerifier.verify(text)
        if (manifest == null) {
            graph.log.append("update check — manifest signature does not verify")
            updateStatus.value = Phrase.of(Str.UPDATE_FAILED)
            return UpdateCheckReport(null, reached)
        }
        // An up-to-date client still returns the verified manifest, so callers can read it.
        if (!isNewerVersion(APP_VERSION, manifest.version)) {
            updateStatus.value = Phrase.of(Str.UPDATE_NONE)
            return UpdateCheckReport(manifest, reached)
        }
        updateStatus.value = Phrase.of(Str.UPDATE_DOWNLOADING)
        // The file name is the URL's last path segment. A URL ending in /dl/app.exe gives
        // update/app.exe, while a URL ending in a slash gives update/setup.exe.
        val file = graph.dataDir.resolve("update").resolve(manifest.url.substringAfterLast('/').ifBlank { "setup.exe" })
        withContext(Dispatchers.IO) {
            Files.createDirectories(file.parent)
            // Hashed as it is written: the installer is not read back whole into memory.
            val digest = MessageDigest.getInstance("SHA-256")
            // REPLACE_EXISTING overwrites an earlier download that had the same name.
            DigestInputStream(URI(manifest.url).toURL().openStream(), digest).use { Files.copy(it, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
            // Each byte becomes two lowercase hex digits, so the result is 64 characters.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // On mismatch the file is deleted, then check throws IllegalStateException. The catch
            // below turns that into UPDATE_FAILED.
            check(sha.equals(manifest.sha256, ignoreCase = true)) { Files.deleteIfExists(file); "sha256 mismatch" }
        }
        updateFile.value = file
        updateVersion.value = manifest.version
        updateStatus.value = Phrase.of(Str.UPDATE_READY, manifest.version)
        return UpdateCheckReport(manifest, reached)
    } catch (e: Exception) {
        // The message goes through withoutFilePaths before it reaches the log.
        graph.log.append("update check failed — ${e::class.simpleName}: ${withoutFilePaths(e.message)}")
        updateStatus.value = Phrase.of(Str.UPDATE_FAILED)
        return UpdateCheckReport(null, reached)
    } finally {
        // This also runs after each early return inside try, so busy is cleared and the lock
        // released on every path.
        updateBusy.value = false
        updateLock.unlock()
    }
}
