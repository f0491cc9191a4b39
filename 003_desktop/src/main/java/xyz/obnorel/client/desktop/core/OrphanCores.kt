package xyz.obnorel.client.desktop.core

import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * This is the wait for each orphan to exit. Orphans are handled in turn, so two that never exit
 * delay the sweep by about 6 s.
 */
private const val ORPHAN_TERMINATE_MILLIS = 3000L

/**
 * Pure orphan-core classification — no OS handles, fully unit-testable.
 *
 * A **stray core** is one of *our own* core engines started by someone else.
 * It is eligible to be reaped only when it is simultaneously:
 *  - the executable we run ([ourBinary]), so we never touch another program's core; AND
 *  - owned by the same OS user we run as ([ourUser]) — a cross-user kill is
 *    exactly "touching something that isn't ours"; AND
 *  - not a child of THIS window ([selfPid]) — our own children must never
 *    read as "orphans".
 */
internal fun isOurStrayCore(
    process: WindowCoreProcess,
    ourBinary: String,
    ourUser: String?,
    selfPid: Long,
): Boolean {
    // A process whose command can't be read never matches. Only letter case is ignored, so other
    // spellings of the same path don't match.
    if (process.command == null || !process.command.equals(ourBinary, ignoreCase = true)) return false
    // Ownership can only ever NARROW this to "no", never widen it: with either
    // user unknowable we cannot prove the peer isn't someone else's, so the only
    // safe answer is to touch nothing.
    if (ourUser == null || process.user == null || !process.user.equals(ourUser, ignoreCase = true)) return false
    // A null parentPid never equals selfPid, so a core whose parent is unknown stays eligible.
    return process.parentPid != selfPid
}

/**
 * Pure selection over a snapshot — [isOurStrayCore] applied to every process in
 * it, returning the pids of the stray cores.
 */
internal fun orphanCorePids(
    processes: List<WindowCoreProcess>,
    ourBinary: String,
    ourUser: String?,
    selfPid: Long,
): List<Long> = processes
    .filter { isOurStrayCore(it, ourBinary, ourUser, selfPid) }
    .map { it.pid }

/**
 * Snapshots all running processes, force-terminates the stray cores of [binary]
 * and logs how many were reaped or could not be.
 */
internal fun reapOrphanCores(binary: Path, log: (String) -> Unit): OrphanReap {
    val self = ProcessHandle.current()
    // If this is null, isOurStrayCore rejects every process and nothing is reaped.
    val ourUser = self.info().user().orElse(null)
    val running = ProcessHandle.allProcesses().toList().map { handle ->
        val info = handle.info()
        WindowCoreProcess(
            handle.pid(),
            handle.parent().map { it.pid() }.orElse(null),
            info.command().orElse(null),
            info.user().orElse(null),
        )
    }
    val orphans = orphanCorePids(running, binary.toString(), ourUser, self.pid())
    var killed = 0
    var failed = 0
    orphans.forEach { pid ->
        // A process that no longer exists counts as gone.
        val gone = ProcessHandle.of(pid).map { handle ->
            runCatching {
                // An orphan counts as killed only if the kill request is accepted and its exit is
                // seen within the wait. A timeout or an exception counts as failed.
                handle.destroyForcibly() &&
                    runCatching { handle.onExit().get(ORPHAN_TERMINATE_MILLIS, TimeUnit.MILLISECONDS) }.isSuccess
            }.getOrDefault(false)
        }.orElse(true)
        if (gone) killed++ else failed++
    }
    if (killed > 0) {
        log("снято $killed осиротевшее(их) ядро(ер) от прошлого запуска окна")
    }
    if (failed > 0) {
        log("не удалось снять $failed осиротевшее(их) ядро(ер) — нет прав? порты прокси могут быть заняты")
    }
    return OrphanReap(killed, failed)
}
