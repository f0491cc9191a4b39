/*
 * Turns a TunnelNotice and the app state into the localized lines the UI shows about the last
 * connect attempt. It reports whether protection is only partial, which proxy address to set in
 * other programs, and an ordered list of failure, refusal, mode, port, cache and log lines.
 * failureKey and refusalKey map core failure kinds and TUN refusals to string keys, and every line
 * is rendered through text(language, key, args).
 */
package xyz.obnorel.client.desktop.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import xyz.obnorel.client.ConfigOrigin
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.core.CoreFailureKind
import xyz.obnorel.client.design.present.serverRefusalKey
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.TunnelNotice
import xyz.obnorel.client.desktop.core.TunRefusal
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.state.AppState

/** Connected through the system proxy only: the programs that ignore it bypass the tunnel. */
internal fun protectionIsPartial(state: AppState, notice: TunnelNotice?): Boolean =
    state is AppState.Connected && notice?.failure == null && notice?.mode == TunnelMode.SYSTEM_PROXY

/** Where to point the programs that ignore the system proxy, while a local proxy is up. */
internal fun proxySetupLine(language: LanguageChoice, notice: TunnelNotice?): String? =
    notice?.takeIf { it.failure == null && it.mode == TunnelMode.SYSTEM_PROXY }?.proxyHostPort
        ?.let { text(language, Str.PROXY_PORT_HINT, it) }

/** The lines that explain the last connect attempt; the mode note only while [connected]. */
internal fun noticeLines(language: LanguageChoice, notice: TunnelNotice?, connected: Boolean): List<String> {
    if (notice == null) return emptyList()
    val failure = notice.failure
    // listOfNotNull keeps this order and drops absent entries. Example: a failed attempt with a
    // TUN refusal and a log path gives the failure reason, then the refusal, then the log line,
    // with no mode note.
    return listOfNotNull(
        failure?.let { text(language, Str.CONNECT_FAILED_REASON, text(language, failureKey(it.kind, it.detail))) },
        notice.refusal?.let { text(language, refusalKey(it), notice.refusalDetail) },
        when {
            // A failure suppresses the mode note even while connected, so a mode is never named
            // alongside a failed attempt.
            failure != null || !connected -> null
            notice.mode == TunnelMode.TUN -> text(language, Str.TUN_MODE_NOTE)
            else -> text(language, Str.PROXY_MODE_NOTE)
        },
        notice.proxyHostPort?.takeIf { notice.portsChanged }?.let { text(language, Str.PROXY_PORT_CHANGED, it) },
        (notice.configOrigin as? ConfigOrigin.Cache)?.let {
            // The cache time is shown in the system default zone, day first, on a 24-hour clock.
            val stored = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .format(Instant.ofEpochMilli(it.storedAtMillis).atZone(ZoneId.systemDefault()))
            text(language, Str.CONNECTED_FROM_CACHE, stored, it.serverFailure)
        },
        notice.logLocation.takeIf { failure != null && it.isNotBlank() }?.let { text(language, Str.LOG_LOCATION, it) },
    )
}

/**
 * The when has no else, so adding a CoreFailureKind fails compilation until it is mapped here.
 * SERVER_REFUSED matches the detail to an ApiErrorCode name exactly; when nothing matches, null is
 * passed to serverRefusalKey.
 */
private fun failureKey(kind: CoreFailureKind, detail: String): Str = when (kind) {
    CoreFailureKind.BINARY_MISSING -> Str.FAILURE_BINARY_MISSING
    CoreFailureKind.CONFIG_REJECTED -> Str.FAILURE_CONFIG_REJECTED
    CoreFailureKind.NEVER_LISTENED -> Str.FAILURE_NEVER_LISTENED
    CoreFailureKind.TUN_UNAVAILABLE -> Str.FAILURE_TUN_UNAVAILABLE
    CoreFailureKind.ROUTES_FAILED -> Str.FAILURE_ROUTES
    CoreFailureKind.TUNNEL_DEAD -> Str.FAILURE_TUNNEL_DEAD
    // The tunnel names the refusal's code in the detail.
    CoreFailureKind.SERVER_REFUSED -> serverRefusalKey(ApiErrorCode.entries.firstOrNull { it.name == detail })
    CoreFailureKind.UNKNOWN -> Str.FAILURE_UNKNOWN
}

/**
 * The else branch covers SERVICE_UNAVAILABLE and NOT_REQUESTED, so both show the service text.
 */
private fun refusalKey(refusal: TunRefusal): Str = when (refusal) {
    TunRefusal.NOT_WINDOWS -> Str.TUN_REFUSED_NOT_WINDOWS
    TunRefusal.NOT_ELEVATED -> Str.TUN_REFUSED_NOT_ELEVATED
    TunRefusal.WINTUN_MISSING -> Str.TUN_REFUSED_WINTUN_MISSING
    TunRefusal.NO_DEFAULT_ROUTE -> Str.TUN_REFUSED_NO_DEFAULT_ROUTE
    TunRefusal.NODE_ADDRESS_NOT_LITERAL -> Str.TUN_REFUSED_NODE_ADDRESS
    else -> Str.TUN_REFUSED_SERVICE
}
