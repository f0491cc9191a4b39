package xyz.obnorel.client.desktop.service

import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting

/**
 * Чего именно просит сеанс у туннеля.
 *
 * [outbounds] — выходы ядра, [activeTag] — тег активного из них,
 * [probePorts] — порты проб по тегам узлов.
 * [routing] — правила маршрутизации приложения. [directInterface] — имя
 * сетевого интерфейса для прямого трафика ядра; `null` — не задаём.
 */
data class TunnelSpec(
    val outbounds: List<OutboundConfig>,
    val activeTag: String,
    val httpPort: Int,
    val socksPort: Int,
    val probePorts: Map<String, Int>,
    val adapterName: String,
    val mtu: Int,
    val telegramOnly: Boolean = false,
    val routing: RuRouting = RuRouting(),
    val directInterface: String? = null,
    /** Порт API ядра; `null` — API не включаем. */
    val apiPort: Int? = null,
)
