@file:JvmName("WindowsSystemProxyKt")

package xyz.obnorel.client.desktop.platform

/**
 * Регистрирует [action] как JVM shutdown-hook в отдельном потоке `system-proxy-restore`.
 */
internal fun addJvmShutdownHook(action: Runnable) {
    Runtime.getRuntime().addShutdownHook(Thread(action, "system-proxy-restore"))
}

/**
 * Вызывает `InternetSetOption(NULL, INTERNET_OPTION_SETTINGS_CHANGED)` + `REFRESH` через
 * `wininet.dll` (P/Invoke из PowerShell), чтобы запущенные приложения перечитали
 * `ProxyServer`/`ProxyEnable` из реестра без рестарта. Возвращает `true`, если обе опции отработали;
 * любой сбой запуска PowerShell/вызова глушится и даёт `false` — best-effort.
 */
internal fun notifyWinInetSettingsChanged(
    run: (List<String>) -> ProcessResult = { runProcess(it) },
): Boolean {
    // INTERNET_OPTION_SETTINGS_CHANGED=39, INTERNET_OPTION_REFRESH=37.
    val script = "\$sig = '[DllImport(\"wininet.dll\", SetLastError=true)] public static extern bool ' +\n" +
        "    'InternetSetOption(IntPtr hInternet, int dwOption, IntPtr lpBuffer, int dwBufferLength);'\n" +
        "\$w = Add-Type -MemberDefinition \$sig -Name WinInet -Namespace Opendoor -PassThru\n" +
        "# 39 = INTERNET_OPTION_SETTINGS_CHANGED, 37 = INTERNET_OPTION_REFRESH\n" +
        "\$a = \$w::InternetSetOption([IntPtr]::Zero, 39, [IntPtr]::Zero, 0)\n" +
        "\$b = \$w::InternetSetOption([IntPtr]::Zero, 37, [IntPtr]::Zero, 0)\n" +
        "if (\$a -and \$b) { exit 0 } else { exit 1 }"
    return runCatching {
        // Exit code 0 only when both InternetSetOption calls returned true.
        run(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script)).exitCode == 0
    }.getOrDefault(false)
}

/**
 * Живёт ли в `HKCU` **наш** прокси — т.е. `ProxyEnable` включён И `ProxyServer` указывает на
 * наш локальный форвард (`127.0.0.1` / `localhost` с портом из [ourPorts]).
 * Чужие прокси не считаются нашими.
 */
internal fun isOurProxy(enabled: String?, server: String?, ourPorts: Set<Int>): Boolean {
    val on = enabled?.trim()?.lowercase()
    // Accepts "0x1" or "1", any case and surrounding spaces; anything else, including null, is not
    // ours.
    if (on != "0x1" && on != "1") return false
    val raw = server?.trim().orEmpty()
    val host = raw.substringBefore(':', missingDelimiterValue = "")
    val port = raw.substringAfter(':', missingDelimiterValue = "").toIntOrNull() ?: return false
    if (host != "127.0.0.1" && host != "localhost") return false
    return port in ourPorts
}
