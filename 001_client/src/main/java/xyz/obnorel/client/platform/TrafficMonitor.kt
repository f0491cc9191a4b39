package xyz.obnorel.client.platform

/**
 * Порт мониторинга rx/tx основного сетевого интерфейса.
 */
interface TrafficMonitor {
    /** Текущая скорость входящего/исходящего трафика. */
    suspend fun rate(): TrafficRate?
}
