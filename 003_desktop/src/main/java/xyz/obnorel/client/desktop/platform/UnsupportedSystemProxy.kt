package xyz.obnorel.client.desktop.platform

/**
 * Заглушка [SystemProxy] для ОС без реализации: включение кидает
 * [UnsupportedOperationException], выключение ничего не делает.
 */
class UnsupportedSystemProxy(private val osName: String) : SystemProxy {
    /**
     * The Nothing type tells callers that enable never returns normally.
     */
    override fun enable(hostPort: String): Nothing {
        throw UnsupportedOperationException(
            "системный прокси на '$osName' пока не поддерживается: " +
                "реализованы только Windows-ключи реестра. Туннель поднимать нечем — " +
                "настройте прокси $hostPort вручную.",
        )
    }

    /**
     * A no-op, so disable can be called on any OS without throwing.
     */
    override fun disable() {}
}
