package xyz.obnorel.client.core

/**
 * Управление запущенным ядром: старт, остановка, probe-proxy, hot-swap активного outbound'а.
 */
interface VpnCore {

    /**
     * Поднимает туннель и устанавливает [activeTag] как активный outbound.
     *
     * @param routing правила split-routing; по умолчанию [RuRouting] со значениями по умолчанию.
     */
    suspend fun start(
        outbounds: List<OutboundConfig>,
        activeTag: String,
        routing: RuRouting = RuRouting(),
    )

    /**
     * Counterpart to start; tears down the tunnel that start brought up.
     */
    suspend fun stop()

    suspend fun isRunning(): Boolean

    /**
     * Проверяет, что активный outbound реально доступен.
     *
     * **Дефолт: `true` (no-op).**
     */
    suspend fun verifyReachable(timeoutMillis: Long): Boolean = true

    /**
     * Поднимает отдельный local listener для [outbound] и возвращает его порт.
     */
    suspend fun openProbeProxy(outbound: OutboundConfig): Int

    /**
     * Releases the listener on a port returned by openProbeProxy, so each probe listener opened
     * there should be closed here.
     */
    suspend fun closeProbeProxy(port: Int)

    /**
     * Hot-swap активного outbound'а на [outboundTag].
     */
    suspend fun switchActive(outboundTag: String)
}
