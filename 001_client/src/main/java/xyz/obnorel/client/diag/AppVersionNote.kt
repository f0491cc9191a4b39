package xyz.obnorel.client.diag

import xyz.obnorel.client.settings.SettingsRepository

/**
 * Notes the running build so an upgrade is visible from logs alone.
 *
 * On a version change we record [DiagEvent.AppVersionChanged]; a first-ever run (no stored
 * version) just records the version silently so a fresh install is not reported as an "upgrade".
 */
suspend fun noteAppVersion(
    settings: SettingsRepository,
    diag: DiagnosticsBuffer,
    current: String,
) {
    val previous = settings.lastRunVersion()
    if (previous == current) return
    // Saved before the null check, so a first run also stores the version and later runs compare
    // against it.
    settings.setLastRunVersion(current)
    if (previous == null) return // first run: not an upgrade
    diag.record(DiagEvent.AppVersionChanged(fromVersion = previous, toVersion = current))
}
