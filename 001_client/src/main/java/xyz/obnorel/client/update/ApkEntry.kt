package xyz.obnorel.client.update

/**
 * One APK entry advertised in the update manifest. [versionCode] is optional.
 */
data class ApkEntry(val url: String, val sha256: String, val versionCode: Int? = null)
