package xyz.obnorel.client.desktop.platform

/**
 * Включает/выключает общесистемный HTTP-прокси, указывающий на [hostPort]. Реализация платформенная;
 * на ОС без реализации — [UnsupportedSystemProxy].
 */
interface SystemProxy {
    /** Направляет трафик ОС через HTTP-прокси [hostPort] (`хост:порт`). */
    fun enable(hostPort: String)

    /** Отключает системный прокси. */
    fun disable()
}

/**
 * Выбирает системный прокси для [osName]: на Windows — [windows], на остальных ОС —
 * [UnsupportedSystemProxy].
 */
fun systemProxyFor(
    osName: String = System.getProperty("os.name").orEmpty(),
    windows: () -> SystemProxy = { WindowsSystemProxy() },
): SystemProxy = when {
    // lowercase() ignores the locale, so "Windows 10" and "Windows 11" both match. A missing
    // os.name gives "" and falls to the unsupported branch.
    osName.lowercase().startsWith("windows") -> windows()
    else -> UnsupportedSystemProxy(osName)
}
