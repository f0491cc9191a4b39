/*
 * Enforces the order of privileged commands for one client and turns each into a response through
 * PrivilegedOps. Hello must succeed first; after that, bypass routes, tunnel up and default routes
 * must come in that order. Three flags track those steps, and each flag is set only when its
 * operation succeeds. Failed operations are logged in full and returned as a refusal with a short
 * one-line message. rollback undoes the kill switch, the tunnel and the routes, then resets the
 * flags.
 */
package xyz.obnorel.client.desktop.service

/**
 * Сессия одного клиента: следит за порядком привилегированных команд и помнит, что нужно откатить.
 */
class PrivilegedSession(
    private val ops: PrivilegedOps,
    private val serviceVersion: String,
    private val log: (String) -> Unit = {},
) {
    // Set only by a Hello with a matching protocol and never reset, so a later mismatched Hello
    // does not undo an earlier greeting.
    private var greeted = false
    private var bypassAdded = false
    private var tunnelStarted = false
    private var defaultAdded = false

    fun handle(request: ServiceRequest): ServiceResponse {
        // Every command except Hello is refused until greeted, including kill switch and teardown
        // commands.
        if (request !is ServiceRequest.Hello && !greeted) {
            return refuse(Refusal.OUT_OF_ORDER, "сначала hello")
        }
        return when (request) {
            is ServiceRequest.Hello -> {
                if (request.protocol != PROTOCOL_VERSION) {
                    refuse(Refusal.PROTOCOL_MISMATCH, "служба говорит на версии 3")
                } else {
                    greeted = true
                    ServiceResponse.Hello(PROTOCOL_VERSION, serviceVersion)
                }
            }

            is ServiceRequest.RoutesBypass ->
                when {
                    // Bypass is refused once the default halves exist and also when repeated; only
                    // RoutesClear or rollback clears these flags.
                    defaultAdded -> refuse(Refusal.OUT_OF_ORDER, "обход после половинок маршрута по умолчанию")
                    bypassAdded -> refuse(Refusal.OUT_OF_ORDER, "обход уже заведён")
                    else ->
                        ops.routesBypass(request.addresses).fold(
                            onSuccess = {
                                bypassAdded = true
                                ServiceResponse.Ok()
                            },
                            onFailure = { failed("routes_bypass", it) },
                        )
                }

            is ServiceRequest.TunnelUp ->
                when {
                    // The tunnel needs bypass routes first; the value from tunnelUp is sanitized
                    // before it goes back.
                    !bypassAdded -> refuse(Refusal.OUT_OF_ORDER, "туннель раньше обхода")
                    else ->
                        ops.tunnelUp(request.spec).fold(
                            onSuccess = {
                                tunnelStarted = true
                                ServiceResponse.Ok(sanitize(it))
                            },
                            onFailure = { failed("tunnel_up", it) },
                        )
                }

            is ServiceRequest.RoutesDefault ->
                when {
                    !tunnelStarted -> refuse(Refusal.OUT_OF_ORDER, "половинки без поднятого туннеля")
                    // Halves need a running tunnel and are added only once. TunnelDown clears only
                    // tunnelStarted, so after a teardown both bypass and halves are refused until
                    // RoutesClear resets the route flags.
                    defaultAdded -> refuse(Refusal.OUT_OF_ORDER, "половинки уже заведены")
                    else ->
                        ops.routesDefault().fold(
                            onSuccess = {
                                defaultAdded = true
                                ServiceResponse.Ok()
                            },
                            onFailure = { failed("routes_default", it) },
                        )
                }

            is ServiceRequest.SwitchActive ->
                when {
                    // Switching the outbound needs only a running tunnel, not the default halves,
                    // and changes no flags.
                    !tunnelStarted -> refuse(Refusal.OUT_OF_ORDER, "смена узла без поднятого туннеля")
                    else ->
                        ops.switchActive(request.outbound).fold(
                            onSuccess = { ServiceResponse.Ok() },
                            onFailure = { failed("switch_active", it) },
                        )
                }

            is ServiceRequest.TunnelDown ->
                ops.tunnelDown().fold(
                    onSuccess = {
                        tunnelStarted = false
                        ServiceResponse.Ok()
                    },
                    onFailure = { failed("tunnel_down", it) },
                )

            is ServiceRequest.KillSwitchOn ->
                ops.killSwitchOn(request.layer).fold(
                    onSuccess = { ServiceResponse.Ok() },
                    onFailure = { failed("kill_switch_on:${request.layer.wire}", it) },
                )

            is ServiceRequest.KillSwitchOff ->
                ops.killSwitchOff(request.layer).fold(
                    onSuccess = { ServiceResponse.Ok() },
                    onFailure = { failed("kill_switch_off:${request.layer.wire}", it) },
                )

            is ServiceRequest.RoutesClear ->
                ops.routesClear().fold(
                    onSuccess = {
                        bypassAdded = false
                        defaultAdded = false
                        ServiceResponse.Ok()
                    },
                    onFailure = { failed("routes_clear", it) },
                )
        }
    }

    /** Снимает защиту от утечки, туннель и маршруты; сбои только пишутся в журнал. */
    fun rollback() {
        // The log line depends on the flags, but all three undo steps run regardless, each in its
        // own runCatching so one failure does not skip the rest.
        if (tunnelStarted || bypassAdded || defaultAdded) {
            log("клиент отключился — откат: туннель=$tunnelStarted маршруты=${bypassAdded || defaultAdded}")
        }
        runCatching { ops.killSwitchOffAll().getOrThrow() }
            .onFailure { log("откат: защита от утечки не снята: $it") }
        runCatching { ops.tunnelDown().getOrThrow() }
            .onFailure { log("откат: tunnel_down не удался: $it") }
        runCatching { ops.routesClear().getOrThrow() }
            .onFailure { log("откат: routes_clear не удался: $it") }
        // Flags are cleared whatever the undo steps returned; their failures remain only in the
        // log.
        tunnelStarted = false
        bypassAdded = false
        defaultAdded = false
    }

    private fun refuse(
        reason: Refusal,
        detail: String,
    ): ServiceResponse {
        log("отказ $reason: $detail")
        return ServiceResponse.Refused(reason, detail)
    }

    private fun failed(
        op: String,
        error: Throwable,
    ): ServiceResponse {
        // причину служба видит целиком — сокету уходит только усечённый пересказ.
        log("$op не удалась: ${error.stackTraceToString()}")
        // A null message becomes an empty detail; a 500-character message split over two lines
        // goes out as one line of its first 200 characters.
        return ServiceResponse.Refused(Refusal.OPERATION_FAILED, sanitize(error.message.orEmpty()))
    }

    private companion object {
        const val MAX_DETAIL = 200

        /**
         * Line breaks become spaces so the detail stays on one line; take keeps text of up to 200
         * characters whole and cuts anything longer.
         */
        fun sanitize(detail: String): String = detail.replace('\n', ' ').replace('\r', ' ').take(MAX_DETAIL)
    }
}
