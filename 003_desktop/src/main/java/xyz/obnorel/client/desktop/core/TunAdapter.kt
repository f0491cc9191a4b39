package xyz.obnorel.client.desktop.core

/**
 * Виртуальный адаптер для полнотуннельного режима: имя и MTU.
 */
data class TunAdapter(
    val name: String = "opendoor0",
    val mtu: Int = DEFAULT_MTU,
) {
    init {
        require(name.isNotBlank()) { "имя адаптера не может быть пустым" }
        // 576 is the smallest datagram every IPv4 host must accept.
        require(mtu in 576..9000) { "неправдоподобный MTU: $mtu" }
    }
}
