package xyz.obnorel.client.desktop.platform

/**
 * Светлая ли панель задач Windows: значение `SystemUsesLightTheme` из `reg query`.
 * При любой ошибке — `false`.
 */
fun systemUsesLightTaskbar(): Boolean = runCatching {
    val process = ProcessBuilder(
        "reg", "query",
        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
        "/v", "SystemUsesLightTheme",
    ).redirectErrorStream(true).start()
    // The output is read before waitFor, so a full pipe cannot block the process before it exits.
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor()
    parseLightTheme(output)
}.getOrDefault(false)

/** `0x1` — светлая; иное значение или его отсутствие в выводе — `false`. */
internal fun parseLightTheme(regOutput: String): Boolean {
    val value = Regex("""SystemUsesLightTheme\s+REG_DWORD\s+0x([0-9a-fA-F]+)""")
        .find(regOutput)?.groupValues?.get(1) ?: return false
    return value.toInt(16) == 1
}
