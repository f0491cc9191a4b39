package xyz.obnorel.client.update

/**
 * Update manifest: the offered version, its download URL and checksum, plus
 * optional APK entries keyed by name.
 */
data class UpdateManifest(
    val version: String,
    val url: String,
    val sha256: String,
    val apks: Map<String, ApkEntry> = emptyMap(),
)
