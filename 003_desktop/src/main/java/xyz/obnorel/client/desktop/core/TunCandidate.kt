package xyz.obnorel.client.desktop.core

/** Сетевой интерфейс как кандидат в наш TUN-адаптер: имя, display-name, индекс и IPv4-адреса. */
data class TunCandidate(
    val name: String,
    val displayName: String?,
    val index: Int,
    val addresses: List<String>,
)
