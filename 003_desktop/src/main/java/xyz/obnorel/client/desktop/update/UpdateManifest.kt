package xyz.obnorel.client.desktop.update

/** Delegates to the shared update module's version comparison. */
internal fun isNewerVersion(current: String, candidate: String): Boolean =
    xyz.obnorel.client.update.isNewerVersion(current, candidate)
