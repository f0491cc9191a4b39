package xyz.obnorel.client.desktop.service

import xyz.obnorel.client.core.OutboundConfig

/**
 * Контракт команд, требующих повышенных прав. Каждый метод возвращает успех или
 * ошибку через [Result].
 */
interface PrivilegedOps {
    /** Поднять тунель по [spec]; в успехе — имя адаптера, на котором он поднялся. */
    fun tunnelUp(spec: TunnelSpec): Result<String>

    /** Снять тунель. */
    fun tunnelDown(): Result<Unit>

    /** Переключить тунель на другой узел. По умолчанию не поддержано и возвращает
     *  ошибку. */
    fun switchActive(outbound: OutboundConfig): Result<Unit> =
        Result.failure(UnsupportedOperationException("смена узла через API не поддерживается"))

    /** Включить слой kill switch. */
    fun killSwitchOn(layer: KillSwitchLayer): Result<Unit>

    /** Снять слой kill switch. */
    fun killSwitchOff(layer: KillSwitchLayer): Result<Unit>

    /** Снять оба слоя: сначала маршруты, затем файрвол; первая ошибка прерывает
     *  операцию. */
    fun killSwitchOffAll(): Result<Unit> = runCatching {
        // Routes are removed before the firewall; if that fails, the firewall layer stays on.
        killSwitchOff(KillSwitchLayer.ROUTES).getOrThrow()
        // getOrThrow rethrows the layer's failure, and runCatching turns it back into the returned
        // Result.
        killSwitchOff(KillSwitchLayer.FIREWALL).getOrThrow()
    }

    /** Завести маршруты обхода для уже разрешённых адресов. */
    fun routesBypass(addresses: List<String>): Result<Unit>

    /** Вернуть маршрут по умолчанию. */
    fun routesDefault(): Result<Unit>

    /** Снять все маршруты обхода. */
    fun routesClear(): Result<Unit>
}
