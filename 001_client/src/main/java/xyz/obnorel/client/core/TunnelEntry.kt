package xyz.obnorel.client.core

/**
 * Куда идёт трафик соединения: TUN по дескриптору, именованный TUN или локальный прокси.
 */
sealed interface TunnelEntry {

    /** TUN, открытый по файловому дескриптору [fd]. */
    data class TunFd(
        val fd: Int,
        val mtu: Int,
        val name: String,
    ) : TunnelEntry

    /** TUN-интерфейс по имени. */
    data class NamedTun(val name: String, val mtu: Int, val description: String) : TunnelEntry

    /** Локальный прокси с HTTP- и SOCKS-портами. */
    data class LocalProxy(val httpPort: Int, val socksPort: Int) : TunnelEntry
}
