package xyz.obnorel.client.desktop.platform

/**
 * Windows-системный прокси через `HKCU` (WinINet).
 *
 * Пишет только `HKCU`, админ-права не нужны. Чтение и запись идут через [Registry], чтобы
 * логика была тестируемой; реестр по умолчанию — `reg.exe` ([RegExeRegistry]).
 *
 * **Bypass-лист** (см. [DEFAULT_BYPASS]): без `[::1]`/`169.254.*` и с узкими private-подсетями.
 * **Restore-on-exit**: при первом `enable` снимаем снимок предыдущих значений,
 * `disable` их возвращает, JVM-shutdown-hook страхует от аварийного выхода.
 *
 * После записи/восстановления вызывается [notifySystem] (по умолчанию
 * [notifyWinInetSettingsChanged]), чтобы запущенные приложения перечитали настройки прокси.
 */
class WindowsSystemProxy(
    private val registry: Registry = RegExeRegistry("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"),
    private val notifySystem: () -> Unit = { notifyWinInetSettingsChanged() },
    private val bypassList: String = DEFAULT_BYPASS,
    // Seam тестов: регистрация shutdown-хука.
    installShutdownHook: (Runnable) -> Unit = ::addJvmShutdownHook,
) : SystemProxy {

    private val lock = Any()
    /** Снимок до нашего первого `enable`. `null` = ещё ничего не трогали / уже откатили. */
    private var saved: Map<String, RegValue?>? = null

    init {
        // Страховка против аварийного выхода JVM с активным прокси в системе.
        installShutdownHook(Runnable { runCatching { disable() } })
    }

    override fun enable(hostPort: String) = synchronized(lock) {
        require(hostPort.isNotBlank()) { "hostPort must not be blank" }
        // Only the first enable takes the snapshot; later enables keep it, so disable returns the
        // pre-app values, not our earlier write.
        if (saved == null) {
            // A null entry marks a value that was absent; restore deletes it instead of writing.
            saved = MANAGED_VALUES.associateWith { registry.read(it) }
        }
        registry.write(PROXY_SERVER, RegValue("REG_SZ", hostPort))
        registry.write(PROXY_OVERRIDE, RegValue("REG_SZ", bypassList))
        // ProxyEnable goes last, so the switch is turned on only after server and bypass are in
        // place.
        registry.write(PROXY_ENABLE, RegValue("REG_DWORD", "0x1"))
        notifySystem()
    }

    /**
     * Стартовая подчистка **нашего** stale-прокси Opendoor.
     *
     * Если предыдущая сессия не откатила реестровые значения, на новом старте in-memory [saved]
     * пустой, и [disable] ничего не сделает. Функция снимает `ProxyEnable=0`, ТОЛЬКО когда
     * текущее значение указывает на `127.0.0.1`/`localhost` с портом из [ourPorts].
     * Чужие прокси не трогаются.
     *
     * @return `true`, если что-то почистила.
     */
    fun clearStale(ourPorts: Set<Int>): Boolean = synchronized(lock) {
        // A failed read counts as absent, so isOurProxy returns false and nothing is written.
        val enable = runCatching { registry.read(PROXY_ENABLE) }.getOrNull()
        val server = runCatching { registry.read(PROXY_SERVER) }.getOrNull()
        if (isOurProxy(enable?.data, server?.data, ourPorts)) {
            // Only the switch is turned off; ProxyServer and ProxyOverride are left as found.
            registry.write(PROXY_ENABLE, RegValue("REG_DWORD", "0x0"))
            notifySystem()
            true
        } else {
            false
        }
    }

    override fun disable(): Unit = synchronized(lock) {
        val snapshot = saved ?: return // уже чисто
        restore(PROXY_ENABLE, snapshot[PROXY_ENABLE])
        restore(PROXY_SERVER, snapshot[PROXY_SERVER])
        restore(PROXY_OVERRIDE, snapshot[PROXY_OVERRIDE])
        // Cleared only after all three restores succeed; if one throws, the snapshot stays for a
        // later disable or the shutdown hook.
        saved = null
        notifySystem()
    }

    private fun restore(name: String, value: RegValue?) {
        if (value == null) registry.delete(name) else registry.write(name, value)
    }

    companion object {
        const val PROXY_ENABLE = "ProxyEnable"
        const val PROXY_SERVER = "ProxyServer"
        const val PROXY_OVERRIDE = "ProxyOverride"

        val MANAGED_VALUES = listOf(PROXY_ENABLE, PROXY_SERVER, PROXY_OVERRIDE)

        /**
         * Bypass-лист для WinINet `ProxyOverride`: `localhost`, `127.*`, узкие private-подсети
         * (10./172.16-31./192.168) и `<local>`; без `[::1]` и `169.254.*`.
         */
        const val DEFAULT_BYPASS =
            "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;172.20.*;172.21.*;" +
                "172.22.*;172.23.*;172.24.*;172.25.*;172.26.*;172.27.*;172.28.*;172.29.*;" +
                "172.30.*;172.31.*;192.168.*;<local>"
    }
}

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
