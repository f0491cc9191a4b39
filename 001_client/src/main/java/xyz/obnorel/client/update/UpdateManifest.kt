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

/**
 * True iff [candidate] is a strictly newer dotted-numeric version than [current].
 * Compared numerically segment-wise (so `10 > 9`); missing segments count as 0.
 *
 * Invalid → conservatively false: an unparseable version is never offered for install.
 */
fun isNewerVersion(current: String, candidate: String): Boolean {
    val cur = versionParts(current) ?: return false
    val cand = versionParts(candidate) ?: return false
    // The shorter side is padded with 0, so "1.2" equals "1.2.0" and "1.10" beats "1.9" since 10 >
    // 9.
    for (i in 0 until maxOf(cur.size, cand.size)) {
        val c = cur.getOrElse(i) { 0 }
        val n = cand.getOrElse(i) { 0 }
        if (n != c) return n > c
    }
    return false // numerically equal — not newer
}

/**
 * The numeric segments of [version] for ordering, or null when invalid. Each dotted
 * segment is trimmed and parsed as a non-negative Int; an empty string or any
 * non-numeric or negative segment yields null so it never compares as newer.
 */
private fun versionParts(version: String): List<Int>? {
    val core = version.trim()
    if (core.isEmpty()) return null
    // The return null exits versionParts, not just the lambda: an empty segment ("1..2", "1.") or
    // one beyond Int range invalidates the whole version.
    val parts = core.split('.').map { it.trim().toIntOrNull() ?: return null }
    return if (parts.isEmpty() || parts.any { it < 0 }) null else parts
}
