/*
 * Delegates an update check to runUpdateCheck, handing over the same lock, status phrase, busy
 * flag, file path and version states by name, with nothing added or changed.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import xyz.obnorel.client.design.strings.Phrase

/**
 * Being suspend, it must be called from a coroutine.
 */
internal suspend fun checkForUpdates(
    updateLock: Mutex,
    updateStatus: MutableState<Phrase>,
    updateBusy: MutableState<Boolean>,
    graph: DesktopGraph,
    scope: ApplicationScope,
    updateFile: MutableState<Path?>,
    updateVersion: MutableState<String>,
) {
    runUpdateCheck(
        updateLock = updateLock,
        updateStatus = updateStatus,
        updateBusy = updateBusy,
        graph = graph,
        scope = scope,
        updateFile = updateFile,
        updateVersion = updateVersion,
    )
}
