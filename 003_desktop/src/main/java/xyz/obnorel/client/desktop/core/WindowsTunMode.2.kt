package xyz.obnorel.client.desktop.core

import java.net.Inet4Address
import java.net.NetworkInterface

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
    java.net.NetworkInterface.networkInterfaces().toList().joinToString("; ") { ni ->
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
    val candidates = java.net.NetworkInterface.networkInterfaces().toList().map { ni ->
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

/**
 * Переподключает (disconnect → connect), на это время удерживая защиту ([hold]) и маршруты
 * ([holdRoutes]) через разовые флаги [WindowsTunMode]. Если переподключение не удалось (исключение
 * или `connected()==false`), удержанная защита снимается, чтобы не оставить систему без сети.
 */
suspend fun reconnectHoldingProtection(
    tun: WindowsTunMode,
    hold: Boolean,
    disconnect: suspend () -> Unit,
    connect: suspend () -> Unit,
    connected: () -> Boolean,
    log: (String) -> Unit,
    holdRoutes: Boolean = false,
) {
    var succeeded = false
    try {
        if (hold) tun.holdProtectionOnce = true
        if (holdRoutes) tun.holdRoutesOnce = true
        disconnect()
        connect()
        // Stays false if disconnect or connect throws, so the finally block also releases
        // protection on exceptions.
        succeeded = connected()
    } finally {
        // Both one-shot flags are cleared on every path so they cannot affect a later, unrelated
        // disconnect.
        tun.holdProtectionOnce = false
        tun.holdRoutesOnce = false
        // Туннель не поднялся, а удержанная защита оставила бы систему без сети — снимаем её.
        if ((hold || holdRoutes) && !succeeded) {
            // runCatching keeps a failing release from replacing an exception already thrown in
            // the try block.
            runCatching { tun.releaseHeldProtection() }
            log("переподключение не удалось — защита снята, чтобы не оставить без сети")
        }
    }
}
