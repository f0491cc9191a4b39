package xyz.obnorel.client.desktop.update

import xyz.obnorel.client.update.UpdateManifest

/** Outcome of an update check: the verified [manifest], if any, and whether the server was [reached]. */
internal data class UpdateCheckReport(val manifest: UpdateManifest?, val reached: Boolean)
