package xyz.obnorel.client.desktop.service

import kotlinx.serialization.json.JsonObject
import xyz.obnorel.client.desktop.core.DesktopXrayConfig
import xyz.obnorel.client.desktop.core.TunAdapter
import xyz.obnorel.client.desktop.platform.DefaultRoute
import xyz.obnorel.client.desktop.platform.Ipv4DefaultRoute

/**
 * Both routesLayerOffLine and allLayersOffLine use this text when nothing was engaged, so the
 * all-layers case also reports the routes-layer wording.
 */
const val ROUTES_NOTHING_TO_RELEASE =
    "защита от утечки (маршруты): снимать нечего"

/**
 * Маршрут по умолчанию с наименьшей метрикой среди [saved] вместе с индексом
 * его интерфейса. `null` — сохранённых маршрутов нет.
 */
internal fun rememberedDefaultRoute(saved: List<Ipv4DefaultRoute>): Pair<DefaultRoute, Int>? =
    saved.minByOrNull { it.metric }?.let {
        // With metrics 25, 10 and 10, the first route with metric 10 is chosen, because
        // minByOrNull keeps the earliest minimum. Its interface index is returned beside the
        // route, not inside it.
        DefaultRoute(gateway = it.gateway, device = "", metric = it.metric) to it.interfaceIndex
    }

/** Однострочник о снятии слоя маршрутов. */
fun routesLayerOffLine(wasEngaged: Boolean): String =
    if (wasEngaged) "защита от утечки: маршруты по умолчанию возвращены"
    else ROUTES_NOTHING_TO_RELEASE

/** Однострочник о снятии всех слоёв защиты. */
fun allLayersOffLine(wasEngaged: Boolean): String =
    if (wasEngaged) "защита от утечки снята" else ROUTES_NOTHING_TO_RELEASE

/**
 * Однострочник о снятии слоя брандмауэра. `false` — правила не было,
 * снимать нечего; иначе — правило снято.
 */
fun firewallLayerOffLine(wasPresent: Boolean?): String =
    if (wasPresent == false) "защита от утечки (брандмауэр): снимать нечего"
    else "защита от утечки: правило брандмауэра снято"

/** Полная конфигурация ядра для сеанса. */
fun configForSpec(spec: TunnelSpec, adapter: TunAdapter): JsonObject =
    DesktopXrayConfig.tunnelConfig(
        httpPort = spec.httpPort,
        socksPort = spec.socksPort,
        outbounds = spec.outbounds,
        activeTag = spec.activeTag,
        probePorts = spec.probePorts,
        logLevel = "warning",
        adapter = adapter,
        telegramOnly = spec.telegramOnly,
        routing = spec.routing,
        directInterface = spec.directInterface,
        apiPort = spec.apiPort,
    )
