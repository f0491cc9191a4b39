package xyz.obnorel.client.desktop.update

/** Matches a Windows file path; group 1 is the file name at its end. */
private val WINDOWS_PATH = Regex("""(?:\\\\[?.]\\)?(?:[A-Za-z]:(?=\\)|\\\\)(?:[^"':\r\n\\]*\\)+([^\\"'\s]+)""")

/**
 * Replaces each Windows path with its file name; null yields an empty string.
 */
fun withoutFilePaths(text: String?): String =
    (text ?: "").let { if (it.isEmpty()) it else it.replace(WINDOWS_PATH) { it.groupValues[1] } }
