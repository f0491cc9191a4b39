package xyz.obnorel.client.desktop.core

import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.scanNodeAddresses
import xyz.obnorel.client.desktop.platform.DefaultRoute
import xyz.obnorel.client.desktop.platform.WindowsRouteManager
import xyz.obnorel.client.desktop.platform.processIsElevated
import xyz.obnorel.client.desktop.service.KillSwitchLayer
import xyz.obnorel.client.desktop.service.PrivilegedClient
import xyz.obnorel.client.desktop.service.ServiceLink
import xyz.obnorel.client.desktop.service.ServiceRefusedException
import xyz.obnorel.client.desktop.service.TunnelSpec
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Windows-реализация системного TUN-режима: решение, применение и откат
 * маршрутов — локально или через привилегированную службу.
 */
internal class WindowsTunMode(
    private val routes: WindowsRouteManager,
    private val osName: String = System.getProperty("os.name") ?: "",
    private val isElevated: () -> Boolean = { processIsElevated() },
    private val wintunPresent: () -> Boolean,
    private val findAdapter: (String) -> TunAdapterInfo? = ::findTunAdapter,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val adapter: TunAdapter = TunAdapter(),
    private val adapterTimeoutMillis: Long = DEFAULT_ADAPTER_TIMEOUT_MILLIS,
    /**
     * Открывает канал к привилегированной службе; `null` — служба не
     * используется.
     */
    private val openService: (() -> ServiceLink)? = null,
) {
    /** Защищает поля канала к службе. */
    private val serviceLock = Any()

    /** Последнее решение [prepare]. */
    @Volatile
    var lastDecision: TunDecision = TunDecision.FallBack(TunRefusal.NOT_REQUESTED)
        private set

    /** Канал к привилегированной службе; `null`, пока он не открыт. */
    @Volatile
    private var service: PrivilegedClient? = null

    /**
     * Момент последней неудачной попытки открыть канал ради защиты; повторная
     * попытка делается не раньше чем через минуту. Очищается при удачном открытии.
     */
    private var protectionOpenFailedAt: Long? = null

    /** Физический интерфейс маршрута по умолчанию, определённый в [prepare]. */
    @Volatile
    var physicalInterface: String? = null
        private set

    /** Состояние маршрутного kill switch, сообщённое через [noteRoutesKillSwitch]. */
    @Volatile
    var routesKillSwitchEngaged: Boolean = false
        private set

    /**
     * Маршрут по умолчанию из последнего успешного решения Use. Подставляется,
     * когда текущий маршрут прочитать не удалось, а канал к службе открыт.
     */
    @Volatile
    private var rememberedRoute: Pair<DefaultRoute, Int?>? = null

    /**
     * Физический интерфейс из последнего успешного решения Use; парный к
     * [rememberedRoute] и подставляется на тех же условиях.
     */
    @Volatile
    private var rememberedInterface: String? = null

    /** Оставить WFP-защиту включённой при следующем [release]. */
    @Volatile
    var holdProtectionOnce: Boolean = false

    /** Оставить маршрутный kill switch включённым при следующем [release]. */
    @Volatile
    var holdRoutesOnce: Boolean = false

    /**
     * Слои, оставленные включёнными последним [release], вместе с каналом
     * ([heldClient]), который их держит.
     */
    private var heldLayers = HeldLayers.NONE

    private var heldClient: PrivilegedClient? = null

    /** Какие слои kill switch удержаны. */
    data class HeldLayers(val wfp: Boolean, val routes: Boolean) {
        companion object {
            val NONE = HeldLayers(wfp = false, routes = false)
        }
    }

    /** Открыт ли канал к привилегированной службе. */
    val usesService: Boolean get() = service != null

    /** Убрать маршруты, оставшиеся от прошлых запусков. */
    fun cleanupLeftovers(): Int = routes.cleanupLeftovers()

    /**
     * Включить или выключить слой kill switch через службу. Для включения канал
     * при необходимости открывается. Если вызов сорвался не из-за отказа службы,
     * канал закрывается, а для включения открывается заново.
     */
    fun killSwitch(layer: KillSwitchLayer, engage: Boolean): Result<Unit> =
        synchronized(serviceLock) {
            val client = service ?: if (engage) openForProtection() else null
            if (client == null) {
                // Выключать без канала нечего
                if (engage) {
                    Result.failure(ServiceUnavailableException("служба недоступна"))
                } else {
                    Result.success(Unit)
                }
            } else {
                val direct = if (engage) {
                    client.killSwitchOn(layer)
                } else {
                    client.killSwitchOff(layer)
                }
                val fault = direct.exceptionOrNull()
                // A refusal means the service answered, so it is returned as is. Any other failure
                // is treated as a broken link.
                if (fault == null || fault is ServiceRefusedException) {
                    // Служба ответила — результат окончательный
                    direct
                } else {
                    // Связь с каналом нарушена: закрываем его
                    runCatching { client.close() }
                    service = null
                    // Disengaging over a broken link reports success after the channel is dropped.
                    if (!engage) {
                        Result.success(Unit)
                    } else {
                        val elevated = openForProtection()
                        if (elevated == null) {
                            Result.failure(
                                ServiceUnavailableException("служба недоступна: ${fault.message}")
                            )
                        } else {
                            // Only one retry is made on the fresh channel, and its result is
                            // returned unchanged.
                            elevated.killSwitchOn(layer)
                        }
                    }
                }
            }
        }

    /**
     * Открыть канал к службе ради kill switch. При активном решении
     * [TunDecision.Use] канал не открывается, как и в течение минуты после
     * неудачной попытки.
     */
    private fun openForProtection(): PrivilegedClient? {
        // While a Use decision is current, protection never opens a channel of its own and only
        // uses one that is already open.
        if (lastDecision is TunDecision.Use) return null
        val opener = openService ?: return null
        val now = nowMillis()
        // Retry throttle: after a failure at 10_000 ms, calls up to 69_999 return null at once,
        // and a new attempt is made from 70_000.
        protectionOpenFailedAt?.let { failedAt ->
            if (now - failedAt < PROTECTION_RETRY_MILLIS) return null
        }
        // An exception from the opener counts as a failed attempt, and so does any link that is
        // not Ready.
        val opened = when (val link = runCatching { opener() }.getOrNull()) {
            is ServiceLink.Ready -> link.client
            else -> null
        }
        if (opened == null) {
            protectionOpenFailedAt = now
        } else {
            protectionOpenFailedAt = null
            service = opened
        }
        return opened
    }

    /** Запомнить состояние маршрутного kill switch. */
    fun noteRoutesKillSwitch(engaged: Boolean) {
        routesKillSwitchEngaged = engaged
    }

    /**
     * Сбросить туннельную сессию службы (`down` + `clear`), оставив канал.
     * Возвращает `true`, если оба шага успешны.
     */
    private fun resetSession(client: PrivilegedClient): Boolean =
        client.tunnelDown().isSuccess && client.routesClear().isSuccess

    /**
     * Решить режим для очередного запуска ядра. Если TUN не используется,
     * удержанный маршрутный kill switch снимается.
     */
    fun prepare(requested: Boolean, outbounds: List<OutboundConfig>): TunDecision {
        val decision = prepareDecision(requested, outbounds)
        // A held routes kill switch is left in place only when the new decision is Use.
        if (decision !is TunDecision.Use) releaseHeldRoutes()
        return decision
    }

    /** Снять удержанный маршрутный kill switch. */
    fun releaseHeldRoutes() {
        synchronized(serviceLock) {
            if (heldLayers.routes) {
                // The held flag is cleared whatever the service replies.
                service?.killSwitchOff(KillSwitchLayer.ROUTES)
                heldLayers = heldLayers.copy(routes = false)
            }
        }
    }

    private fun prepareDecision(requested: Boolean, outbounds: List<OutboundConfig>): TunDecision {
        // The previous session is reset before every decision. If the reset fails, the channel is
        // dropped, so that a new one is opened below when TUN is requested.
        synchronized(serviceLock) {
            service?.let { client ->
                // Без запроса TUN маршрутный и firewall-слои снимаются;
                // прежняя туннельная сессия сбрасывается в любом случае
                if (!requested) {
                    client.killSwitchOff(KillSwitchLayer.ROUTES)
                    client.killSwitchOff(KillSwitchLayer.FIREWALL)
                }
                if (!resetSession(client)) {
                    client.close()
                    service = null
                }
            }
        }
        // Elevation is checked only when TUN is requested.
        val elevated = requested && isElevated()
        // Off Windows neither the service pipe nor route/netsh exist: decideTunMode refuses with
        // NOT_WINDOWS below.
        val onWindows = osName.lowercase().startsWith("windows")
        val opener = openService
        if (requested && onWindows && opener != null && service == null) {
            val link = synchronized(serviceLock) { runCatching { opener.invoke() }.getOrNull() }
            when (link) {
                // A channel that protection opened meanwhile is kept; this one is closed.
                is ServiceLink.Ready -> synchronized(serviceLock) {
                    if (service == null) service = link.client else link.client.close()
                }
                is ServiceLink.Unavailable -> {
                    // An unavailable service is not fatal when the process is elevated, and the
                    // routes are then handled locally.
                    if (!elevated) {
                        // Без службы и без прав TUN невозможен
                        return TunDecision.FallBack(
                            TunRefusal.SERVICE_UNAVAILABLE,
                            "${link.problem} ${link.detail}".trim(),
                        ).also { lastDecision = it }
                    }
                }
                null -> if (!elevated) {
                    // Открытие канала бросило исключение
                    return TunDecision.FallBack(TunRefusal.SERVICE_UNAVAILABLE)
                        .also { lastDecision = it }
                }
            }
        }
        // This is read after the open attempt, so a channel opened just above counts.
        val hasChannel = service != null
        // A remembered route is used only when a channel is open and the current default route
        // cannot be read.
        val defaultRoute = if (requested && onWindows) {
            routes.readDefaultRoute()
                ?: rememberedRoute.takeIf { hasChannel }
        } else {
            null
        }
        val physical = if (requested && onWindows) {
            routes.defaultInterfaceName() ?: rememberedInterface.takeIf { hasChannel }
        } else {
            null
        }
        // This is overwritten on every call and is null when TUN is not requested.
        physicalInterface = physical

        val decision = decideTunMode(
            requested = requested,
            osName = osName,
            isElevated = elevated,
            wintunPresent = if (requested) wintunPresent() else false,
            serviceAvailable = service != null,
            defaultRoute = defaultRoute?.first,
            defaultRouteInterfaceIndex = defaultRoute?.second,
            addresses = scanNodeAddresses(outbounds),
            adapter = adapter,
        )
        if (decision !is TunDecision.Use) {
            lastDecision = decision
            return decision
        }
        var bypassFailure: Throwable? = null
        // A channel's bypass result is a Boolean, never null, so the local addBypass after the
        // elvis runs only when no channel is open. A failed service bypass is never retried
        // locally.
        val applied = synchronized(serviceLock) {
            service?.let { client ->
                client.routesBypass(decision.bypassAddresses)
                    .onFailure { bypassFailure = it }
                    .isSuccess
            }
        } ?: runCatching {
            routes.addBypass(
                decision.bypassAddresses,
                decision.via,
                decision.viaInterfaceIndex,
            )
        }.onFailure { bypassFailure = it }
            .isSuccess
        // Any bypass failure is reported as NO_DEFAULT_ROUTE, carrying the failure message when
        // there is one.
        if (!applied) {
            val refusal = TunDecision.FallBack(
                TunRefusal.NO_DEFAULT_ROUTE,
                bypassFailure?.message.orEmpty(),
            )
            lastDecision = refusal
            return refusal
        }
        // Запоминаем для следующего запуска, когда маршрут по умолчанию
        // может уже вести в туннель
        rememberedRoute = decision.via to decision.viaInterfaceIndex
        rememberedInterface = physicalInterface
        lastDecision = decision
        return decision
    }

    /**
     * Откатить туннельную сессию службы, а без канала — локальные маршруты.
     */
    fun abort(): Boolean = synchronized(serviceLock) {
        // With a channel, the result is that of down plus clear. Without one, it is the result of
        // the local route removal.
        service?.let(::resetSession) ?: routes.removeAll()
    }

    /**
     * Направить трафик по умолчанию в туннель: через службу или, дождавшись
     * адаптера, локально. При неудаче маршруты откатываются.
     */
    fun engage(): Boolean {
        // Once a channel is open, no local adapter wait happens, and a failed default route rolls
        // the session back.
        val client = service
        if (client != null) {
            val applied = synchronized(serviceLock) {
                client.routesDefault().isSuccess
            }
            if (!applied) abort()
            return applied
        }
        // If the adapter does not appear in time, the routes added earlier, bypass included, are
        // removed.
        val info = awaitAdapter()
        if (info == null) {
            routes.removeAll()
            return false
        }
        return runCatching { routes.addDefaultViaTunnel(info.address, info.index) }
            .onFailure { routes.removeAll() }
            .isSuccess
    }

    /** Забрать признак удержанной WFP-защиты. */
    fun takeHeldProtection(): Boolean = takeHeld().wfp

    /**
     * Забрать удержанные слои. Они действительны, только если их держит
     * текущий канал; после вызова удержание сбрасывается.
     */
    fun takeHeld(): HeldLayers =
        synchronized(serviceLock) {
            // Held layers count only if the very channel that held them is still the current one.
            // After the channel is closed or reopened, NONE is returned and the hold is dropped
            // either way.
            val current = heldClient != null && heldClient === service
            val taken = if (current) heldLayers else HeldLayers.NONE
            heldClient = null
            heldLayers = HeldLayers.NONE
            taken
        }

    /** Снять удержанную защиту и закрыть канал. */
    fun releaseHeldProtection() {
        synchronized(serviceLock) {
            val held = heldLayers
            heldClient = null
            heldLayers = HeldLayers.NONE
            // WFP is always switched off here, and ROUTES only if it was held. The channel is
            // closed in any case.
            service?.let { client ->
                client.killSwitchOff(KillSwitchLayer.WFP)
                if (held.routes) client.killSwitchOff(KillSwitchLayer.ROUTES)
                client.close()
                service = null
            }
        }
    }

    /**
     * Остановить туннель и снять маршруты. Если запрошено удержание, выбранные
     * слои остаются включёнными, а канал сохраняется — при условии, что `down`
     * и `clear` прошли успешно.
     */
    fun release(): Boolean = synchronized(serviceLock) {
        if (holdProtectionOnce || holdRoutesOnce) {
            val holdWfp = holdProtectionOnce
            val holdRoutes = holdRoutesOnce
            // Удержание разовое
            holdProtectionOnce = false
            holdRoutesOnce = false
            // With no channel open, the hold flags are still consumed and execution falls through
            // to the normal path below, which removes the local routes.
            service?.let { client ->
                if (!holdWfp) client.killSwitchOff(KillSwitchLayer.WFP)
                if (!holdRoutes) client.killSwitchOff(KillSwitchLayer.ROUTES)
                // The firewall layer is always switched off, even when other layers are held.
                client.killSwitchOff(KillSwitchLayer.FIREWALL)
                val down = client.tunnelDown().isSuccess
                val cleared = client.routesClear().isSuccess
                // On success the channel is kept open for the held layers. On any failure nothing
                // is held and the channel is closed.
                return if (down && cleared) {
                    heldClient = client
                    heldLayers = HeldLayers(wfp = holdWfp, routes = holdRoutes)
                    down
                } else {
                    heldClient = null
                    heldLayers = HeldLayers.NONE
                    client.close()
                    service = null
                    false
                }
            }
        }
        heldClient = null
        heldLayers = HeldLayers.NONE
        service?.let { client ->
            client.killSwitchOff(KillSwitchLayer.WFP)
            client.killSwitchOff(KillSwitchLayer.ROUTES)
            client.killSwitchOff(KillSwitchLayer.FIREWALL)
            val down = client.tunnelDown().isSuccess
            val cleared = client.routesClear().isSuccess
            // The channel is closed even when down or clear failed, and the result reports that
            // failure.
            client.close()
            service = null
            return down && cleared
        }
        routes.removeAll()
    }

    /** Поднять туннель через службу по готовой спецификации. */
    fun startCoreViaService(spec: TunnelSpec): Result<Unit> =
        synchronized(serviceLock) {
            service?.tunnelUp(spec)
                ?: Result.failure(IllegalStateException("служба недоступна: соединение не установлено"))
        }

    /** Переключить активный сервер поднятого туннеля через службу. */
    fun switchActiveViaService(outbound: OutboundConfig): Result<Unit> =
        synchronized(serviceLock) {
            service?.switchActive(outbound)
                ?: Result.failure(IllegalStateException("служба недоступна: соединение не установлено"))
        }

    /** Ждать появления адаптера не дольше [adapterTimeoutMillis]. */
    private fun awaitAdapter(): TunAdapterInfo? {
        // The lookup runs before the deadline check, so even a zero timeout gets one attempt. The
        // defaults give about 600 lookups, 100 ms apart.
        val deadline = nowMillis() + adapterTimeoutMillis
        while (true) {
            findAdapter(adapter.name)?.let { return it }
            if (nowMillis() >= deadline) return null
            sleep(POLL_MILLIS)
        }
    }

    /**
     * Переподключает (disconnect → connect), на это время удерживая защиту ([hold]) и маршруты
     * ([holdRoutes]) через разовые флаги [holdProtectionOnce]/[holdRoutesOnce]. Если переподключение не удалось (исключение
     * или `connected()==false`), удержанная защита снимается, чтобы не оставить систему без сети.
     */
    suspend fun reconnectHoldingProtection(
        hold: Boolean,
        disconnect: suspend () -> Unit,
        connect: suspend () -> Unit,
        connected: () -> Boolean,
        log: (String) -> Unit,
        holdRoutes: Boolean = false,
    ) {
        var succeeded = false
        try {
            if (hold) this.holdProtectionOnce = true
            if (holdRoutes) this.holdRoutesOnce = true
            disconnect()
            connect()
            // Stays false if disconnect or connect throws, so the finally block also releases
            // protection on exceptions.
            succeeded = connected()
        } finally {
            // Both one-shot flags are cleared on every path so they cannot affect a later, unrelated
            // disconnect.
            this.holdProtectionOnce = false
            this.holdRoutesOnce = false
            // Туннель не поднялся, а удержанная защита оставила бы систему без сети — снимаем её.
            if ((hold || holdRoutes) && !succeeded) {
                // runCatching keeps a failing release from replacing an exception already thrown in
                // the try block.
                runCatching { this.releaseHeldProtection() }
                log("переподключение не удалось — защита снята, чтобы не оставить без сети")
            }
        }
    }

    private companion object {
        /** Пауза между попытками найти адаптер. */
        const val POLL_MILLIS = 100L

        /** Потолок ожидания адаптера по умолчанию. */
        const val DEFAULT_ADAPTER_TIMEOUT_MILLIS = 60_000L
    }
}

/**
 * 60_000 ms is 60 seconds.
 */
private const val PROTECTION_RETRY_MILLIS = 60_000L

/**
 * Определяет, принадлежит ли интерфейс нашему wintun-адаптеру: имя интерфейса или display-name
 * совпадает с [name], либо display-name начинается с `OpenDoor VPN` (напр. `OpenDoor VPN 555`).
 * Иначе — `false`.
 */
fun isOurTunAdapter(name: String, ifaceName: String?, displayName: String?): Boolean {
    if (ifaceName == name || displayName == name) return true
    // A null display name can only match through the exact-name check above, since the substituted
    // empty string never starts with the prefix.
    val display = displayName ?: ""
    return display.startsWith("OpenDoor VPN")
}

/** Снимок всех интерфейсов (имя, display-name, индекс, IPv4) для диагностики. */
fun describeInterfaces(): String = runCatching {
    NetworkInterface.networkInterfaces().toList().joinToString("; ") { ni ->
        val addrs = ni.inetAddresses().toList()
            .filterIsInstance<Inet4Address>().joinToString(",") { it.hostAddress }
        "[${ni.name}|${ni.displayName}|${ni.index}|$addrs]"
    }
}.getOrElse { "перечислить интерфейсы не удалось: $it" }

/**
 * Находит индекс и IPv4 нашего wintun-адаптера среди сетевых интерфейсов (loopback-адреса не
 * учитываются). Если адаптер не найден, у него нет IPv4 или перечисление упало — `null`.
 */
fun findTunAdapter(name: String): TunAdapterInfo? = runCatching {
    // Enumeration can throw; runCatching turns any failure into null instead of propagating it.
    val candidates = NetworkInterface.networkInterfaces().toList().map { ni ->
        TunCandidate(
            name = ni.name,
            displayName = ni.displayName,
            index = ni.index,
            addresses = ni.inetAddresses().toList()
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress }
                .mapNotNull { it.hostAddress },
        )
    }
    // Among several matching adapters, enumeration order decides: the first one with a
    // non-loopback IPv4 wins.
    pickTunAdapter(name, candidates)
}.getOrNull()

/**
 * Чистая логика выбора TUN-адаптера: среди наших кандидатов (см. [isOurTunAdapter]) берём первый,
 * у которого есть IPv4; если такого нет — `null`.
 */
fun pickTunAdapter(wanted: String, candidates: List<TunCandidate>): TunAdapterInfo? =
    candidates
        .filter { isOurTunAdapter(wanted, ifaceName = it.name, displayName = it.displayName) }
        .firstNotNullOfOrNull { c ->
            c.addresses.firstOrNull()?.let { TunAdapterInfo(index = c.index, address = it) }
        }
