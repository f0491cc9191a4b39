package xyz.obnorel.client.desktop

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.ConfigOrigin
import xyz.obnorel.client.CountrySwitch
import xyz.obnorel.client.PrefetchedConfig
import xyz.obnorel.client.auth.SignOutReason
import xyz.obnorel.client.auth.signOutLogLine
import xyz.obnorel.client.core.CoreFailure
import xyz.obnorel.client.core.CoreFailureKind
import xyz.obnorel.client.desktop.core.ServiceUnavailableException
import xyz.obnorel.client.desktop.core.TunDecision
import xyz.obnorel.client.desktop.core.TunRefusal
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.desktop.core.WindowsTunMode
import xyz.obnorel.client.desktop.service.KillSwitchLayer
import xyz.obnorel.client.diag.DisconnectReason
import xyz.obnorel.client.state.AppState

/** Switch for the firewall block layer; currently off. */
internal const val FIREWALL_LAYER_ENABLED: Boolean = false

/**
 * The order matters: both release rules are checked before the state gate, so an engaged block is
 * released even outside Connected or Reconnecting.
 */
internal fun killSwitchActionFor(state: AppState, enabled: Boolean, engaged: Boolean): KillSwitchAction {
    // Turning the kill switch off always releases an engaged block.
    if (!enabled && engaged) return KillSwitchAction.RELEASE
    // Outside a session (Idle, SignedIn, SignedOut) an engaged block is released.
    val noConsent = state is AppState.Idle || state is AppState.SignedIn || state is AppState.SignedOut
    if (noConsent && engaged) return KillSwitchAction.RELEASE
    when {
        // Only a live or recovering tunnel may engage the block.
        state is AppState.Connected || state is AppState.Reconnecting -> {}
        else -> return KillSwitchAction.NOTHING
    }
    return when {
        // State is Connected or Reconnecting here; engaging needs the switch on and no block
        // already held.
        !enabled || engaged -> KillSwitchAction.NOTHING
        else -> KillSwitchAction.ENGAGE
    }
}

/** Firewall-layer twin of [killSwitchActionFor]: the same release rules plus a release while
    Connected; it engages only while Reconnecting. */
internal fun firewallActionFor(state: AppState, enabled: Boolean, engaged: Boolean): KillSwitchAction {
    // Same rule as the route layer: turning the kill switch off releases an engaged block.
    if (!enabled && engaged) return KillSwitchAction.RELEASE
    val noConsent = state is AppState.Idle || state is AppState.SignedIn || state is AppState.SignedOut
    if (noConsent && engaged) return KillSwitchAction.RELEASE
    // A connected tunnel releases the firewall block.
    if (state is AppState.Connected && engaged) return KillSwitchAction.RELEASE
    val rollingTransition = state is AppState.Reconnecting
    // Connecting and Connected never engage this layer; only Reconnecting with the switch on and
    // nothing held does.
    if (!rollingTransition || !enabled || engaged) return KillSwitchAction.NOTHING
    return KillSwitchAction.ENGAGE
}

/** WFP-layer form of [beliefBeforePlan]. */
internal fun wfpBeliefBeforePlan(engaged: Boolean, enabledBefore: Boolean?, enabled: Boolean): Boolean =
    beliefBeforePlan(engaged, enabledBefore, enabled)

/** A layer is still believed engaged if it was, or if it was enabled before and has just been
    disabled. */
internal fun beliefBeforePlan(engaged: Boolean, enabledBefore: Boolean?, enabled: Boolean): Boolean =
    engaged || (enabledBefore == true && !enabled)

/** A layer that is not writing only releases what it still holds. */
internal fun disabledLayerActionFor(engaged: Boolean): KillSwitchAction =
    if (engaged) KillSwitchAction.RELEASE else KillSwitchAction.NOTHING

/**
 * Example: wfpWorks true with routes engaged gives routes RELEASE, firewall NOTHING or RELEASE,
 * WFP per the state rules.
 */
internal fun killSwitchPlanFor(
    state: AppState,
    enabled: Boolean,
    routesEngaged: Boolean,
    firewallEngaged: Boolean,
    wfpEngaged: Boolean = false,
    wfpWorks: Boolean = false,
    /** Whether a TUN interface is up right now; without one the route layer only releases. */
    tunActive: Boolean = true,
): KillSwitchPlan {
    // At most one of routes and WFP writes: WFP when it works, otherwise routes over an active TUN.
    // The firewall layer only releases.
    return KillSwitchPlan(
        if (!wfpWorks && tunActive) killSwitchActionFor(state, enabled, routesEngaged)
        else disabledLayerActionFor(routesEngaged),
        if (FIREWALL_LAYER_ENABLED) firewallActionFor(state, enabled, firewallEngaged)
        else disabledLayerActionFor(firewallEngaged),
        if (wfpWorks) killSwitchActionFor(state, enabled, wfpEngaged)
        else disabledLayerActionFor(wfpEngaged),
    )
}

/** Belief after a state change: entering Reconnecting clears the engaged belief. */
internal fun killSwitchBeliefOnState(engaged: Boolean, reconnecting: Boolean, wasReconnecting: Boolean): Boolean =
    if (reconnecting && !wasReconnecting) false else engaged

/** Belief after a loop tick: a drop seen since the last tick also clears the belief. */
internal fun killSwitchBeliefAfterTick(
    engaged: Boolean,
    reconnecting: Boolean,
    wasReconnecting: Boolean,
    dropSeen: Boolean,
): Boolean = if (dropSeen) false else killSwitchBeliefOnState(engaged, reconnecting, wasReconnecting)

/** A settings change needs a reconnect only while a tunnel exists: Connected or Reconnecting. */
internal fun settingNeedsReconnect(state: AppState): Boolean = when (state) {
    is AppState.Connected, is AppState.Reconnecting -> true
    // Connecting is listed as no-reconnect because no tunnel exists yet.
    AppState.Connecting, AppState.Idle, AppState.SignedIn, AppState.SignedOut -> false
}

/** Connected is probed for liveness, a tunnel coming up or recovering is held, and a state
    without a session ends it. */
internal fun loopStepFor(state: AppState): LoopStep = when (state) {
    is AppState.Connected -> LoopStep.PROBE
    is AppState.Reconnecting -> LoopStep.HOLD
    // A tunnel still coming up is held, not probed, like Reconnecting.
    AppState.Connecting -> LoopStep.HOLD
    AppState.Idle, AppState.SignedIn, AppState.SignedOut -> LoopStep.END_SESSION
}

/**
 * A disconnect requested while Connecting is held off once the tunnel has come up,
 * unless it is forced.
 */
internal fun disconnectShouldProceed(requestedFrom: AppState, now: AppState, force: Boolean = false): Boolean =
    force || requestedFrom != AppState.Connecting || now !is AppState.Connected

/**
 * Connected → Reconnecting is a loss, Reconnecting → Connected a recovery, and any other exit
 * from Reconnecting means the recovery gave up.
 */
internal fun recoveryTransition(previous: AppState, current: AppState): RecoveryTransition? = when {
    previous is AppState.Connected && current is AppState.Reconnecting -> RecoveryTransition.LOST
    // Must stay above the GAVE_UP line, which Reconnecting → Connected would also match.
    previous is AppState.Reconnecting && current is AppState.Connected -> RecoveryTransition.RECOVERED
    previous is AppState.Reconnecting && current !is AppState.Reconnecting -> RecoveryTransition.GAVE_UP
    else -> null
}

/**
 * Orchestrates connect, disconnect, setting-driven reconnects, country switches and sign-out for
 * the desktop client on top of the shared coordinator, and publishes a notice after every connect
 * attempt so the UI can explain what happened.
 */
internal class DesktopTunnel(private val graph: DesktopGraph) {

    // Set by the heartbeat loop once it has seen the tunnel drop; cleared when the loop stops.
    private val dropSeen = AtomicBoolean(false)

    // What this client BELIEVES the kill-switch has up (Windows only). Tracked from our own
    // successful engage/release calls rather than asked of the helper.
    @Volatile private var wfpBelieved = false

    /** The same kind of belief [wfpBelieved] is, for the routing layer. */
    @Volatile private var routesBelieved = false

    /**
     * SupervisorJob keeps one failing coroutine (collector, save or heartbeat) from cancelling the
     * others.
     */
    private val job = SupervisorJob()

    // Failures of the background coroutines are printed and never reach the thread's
    // uncaught-exception handler.
    private val handler = TunnelExceptionHandler()

    private val scope = CoroutineScope(Dispatchers.Default + job + handler)

    /** Serialises the connect/disconnect sequence so a rapid second tap can't interleave half a connect with a disconnect. */
    private val clientMutex = Mutex()

    // Live heartbeat loop.
    @Volatile private var loop: Job? = null

    /** The coordinator's view of the tunnel; every observer consumes this one flow. */
    val state = graph.coordinator.state

    /** Successor URL surfaced by the coordinator. */
    val successorUrl = graph.coordinator.successorUrl

    /** When the active subscription expires, as reported by the coordinator. */
    val subscriptionExpiresAt = graph.coordinator.subscriptionExpiresAt

    /** News notices for the control UI. */
    val news = graph.coordinator.news

    /**
     * Notice from the most recent connect attempt, so the UI can explain a failure or a
     * TUN→system-proxy fallback. Cleared on disconnect and sign-out.
     */
    private val _notice = MutableStateFlow<TunnelNotice?>(null)
    val notice: StateFlow<TunnelNotice?> = _notice.asStateFlow()

    init {
        // Restore the last selected location from disk before anything else; a missing or
        // corrupt snapshot is ignored.
        val refresher = TunnelUpRefresher(scope, this)
        scope.launch {
            // Restore finishes before collection starts, so a Connected emission cannot save over
            // the snapshot before it is read.
            runCatching { graph.location.restore() }
            // Keep the persisted location in step with what is actually applied (Connected)
            // from here on.
            graph.coordinator.state.collect { s ->
                if (s is AppState.Connected) launch { runCatching { graph.location.place.value?.let { graph.settings.setUserPlace(it) } } }
                refresher.check(s)
            }
        }
        // Recovery notices follow the transitions of the state.
        scope.launch {
            graph.coordinator.state.collect(RecoveryNoticeCollector(graph.coordinator.state.value, this@DesktopTunnel))
        }
        // Leaving a live tunnel stops the heartbeat that was watching it.
        scope.launch {
            var previous = graph.coordinator.state.value
            // previous starts at the current state. Reconnecting is not treated as leaving, so the
            // heartbeat survives a reconnect.
            graph.coordinator.state.collect { s ->
                if (previous is AppState.Connected && s !is AppState.Connected &&
                    s !is AppState.Reconnecting
                ) {
                    stopLoop()
                }
                previous = s
            }
        }
    }

    // Counts user-requested disconnects, so a setting-restart armed earlier can tell it was
    // overtaken by one.
    private val userDisconnects = AtomicLong()

    // -----------------------------------------------------------------------------------------
    // Session
    // -----------------------------------------------------------------------------------------

    /** Re-establish the previous desktop session. */
    suspend fun restoreSession() = graph.coordinator.restoreSession()

    /** Re-probe the subscription without a reconnect. */
    suspend fun recheckSubscription(): Boolean = graph.coordinator.recheckSubscription()

    /** Record a sign-in that just completed, with its subscription status and successor URL. */
    suspend fun onSignedIn(subscriptionActive: Boolean, successorUrl: String?) =
        graph.coordinator.onSignedIn(subscriptionActive, successorUrl)

    // -----------------------------------------------------------------------------------------
    // Connect / disconnect
    // -----------------------------------------------------------------------------------------

    /** Connect under the client mutex, then start the heartbeat and publish a notice. */
    suspend fun connect() = clientMutex.withLock { connectLocked() }

    /**
     * Bring the tunnel back up so a just-changed setting takes effect, but only if something is
     * connected or coming up and no user disconnect happened after [requestedAfterDisconnects].
     *
     * With [skipIfAlreadyThere] nothing happens when the tunnel already matches the selection.
     * Kill-switch layers believed up are held through the reconnect when the kill-switch is
     * enabled. Returns whether a reconnect was performed.
     */
    suspend fun reconnectForSetting(
        reason: String,
        skipIfAlreadyThere: Boolean = false,
        requestedAfterDisconnects: Long = userDisconnects.get(),
    ): Boolean = clientMutex.withLock {
        val s = graph.coordinator.state.value
        val alive = s is AppState.Connected || s is AppState.Reconnecting ||
            s is AppState.Connecting
        // A caller that captured the count earlier gets false if any user disconnect happened
        // since. The default captures it now, so only the alive check applies then.
        if (!alive || userDisconnects.get() != requestedAfterDisconnects) {
            graph.log.append("переподключение ради настройки не нужно ($reason): туннеля нет или его отключили")
            return@withLock false
        }
        if (skipIfAlreadyThere && graph.coordinator.connectedAsSelected()) {
            graph.log.append("переподключение ради настройки не нужно ($reason): туннель уже такой")
            return@withLock false
        }
        // A failing settings read counts as kill-switch disabled, so nothing is held.
        val enabled = runCatching { graph.settings.killSwitchEnabled() }.getOrDefault(false)
        // Fetched through the still-live tunnel, so the reconnect does not need a direct request.
        val prefetched = runCatching { graph.coordinator.prefetchConfig() }.getOrNull()
        val hold = enabled && wfpBelieved
        // Routes are held only with a prefetched config, TUN still requested and the last decision
        // Use. Without a prefetched config the reconnect would need a direct request while routes
        // are held.
        val holdRoutes = enabled && routesBelieved && prefetched != null &&
            graph.tunRequestedNow() && graph.tunMode.lastDecision is TunDecision.Use
        // For example, hold plus a prefetched config gives " (фильтры WFP держатся; конфигурация —
        // заранее через туннель)". With no notes the suffix is "".
        val notes = buildList {
            if (hold) {
                add("фильтры WFP держатся")
            } else if (enabled) {
                add("фильтров WFP нет — удерживать нечего")
            }
            if (holdRoutes) add("маршрутный слой держится")
            if (prefetched != null) add("конфигурация — заранее через туннель")
        }.takeIf { it.isNotEmpty() }?.joinToString("; ", " (", ")").orEmpty()
        graph.log.append("переподключение ради настройки: $reason$notes")
        // The lambdas call the Locked variants because this block already holds clientMutex.
        // Calling connect() or disconnect() here would suspend forever, since Mutex is not
        // reentrant.
        graph.tunMode.reconnectHoldingProtection(
            hold,
            { disconnectLocked(DisconnectReason.RECONNECT) },
            { connectLocked(hold || holdRoutes, prefetched) },
            { graph.coordinator.state.value is AppState.Connected },
            { graph.log.append(it) },
            holdRoutes,
        )
        // True means the reconnect sequence ran, not that the tunnel came back up.
        true
    }

    /**
     * Teardowns so far, as a watermark: a setting-restart armed before this many user disconnects
     * declines to open a tunnel once the count moves, instead of reconnecting past one its owner
     * asked to leave.
     */
    fun disconnectsSoFar(): Long = userDisconnects.get()

    private suspend fun connectLocked(
        heldProtection: Boolean = false,
        prefetched: PrefetchedConfig? = null,
    ) {
        // A failure here is ignored and the connect goes ahead.
        runCatching { graph.guest.disable() }

        // Held routes are released before the server is asked again, since they were kept for a
        // config that turned out stale.
        graph.coordinator.connect(prefetched) {
            // The prefetched config was stale and the server was asked again.
            graph.tunMode.releaseHeldRoutes()
            graph.log.append("конфигурация заранее устарела — сервер спрошен заново")
        }

        val connected = state.value is AppState.Connected
        if (connected) {
            // Held layers are taken over only when the caller held them. Otherwise NONE makes
            // startLoop begin with both beliefs false.
            val held = if (heldProtection) graph.tunMode.takeHeld() else WindowsTunMode.HeldLayers.NONE
            startLoop(held.wfp, held.routes)
        }
        // A notice is published for success and failure alike, replacing any earlier one.
        publishNotice(connected)
    }

    private fun publishNotice(connected: Boolean) {
        // A server refusal wins over the core's own last failure.
        val failure = if (connected) {
            null
        } else {
            graph.coordinator.connectRefusal.value?.let {
                CoreFailure(CoreFailureKind.SERVER_REFUSED, it.name)
            } ?: graph.desktopCore.lastFailure()
        }
        val decision = graph.tunMode.lastDecision
        // A failed connect reports SYSTEM_PROXY even when TUN was decided, because nothing is
        // running in TUN mode.
        val effective = when {
            decision is TunDecision.Use && connected -> TunnelMode.TUN
            else -> TunnelMode.SYSTEM_PROXY
        }
        val fellBack = decision as? TunDecision.FallBack
        // NOT_REQUESTED is dropped, so a fallback the user never asked to avoid is not shown as a
        // refusal.
        val refusal = fellBack?.reason?.takeIf { it != TunRefusal.NOT_REQUESTED }
        val notice = TunnelNotice(
            failure = failure,
            mode = effective,
            refusal = refusal,
            refusalDetail = fellBack?.detail.orEmpty(),
            proxyHostPort = if (effective == TunnelMode.SYSTEM_PROXY) graph.proxyHostPort else null,
            portsChanged = graph.portsChanged,
            logLocation = graph.log.location(),
            configOrigin = graph.coordinator.configOrigin.value,
        )
        _notice.value = notice

        if (failure != null) graph.log.append("connect failed — ${failure.asLogLine()}")
        // trim drops the trailing space when refusalDetail is empty.
        refusal?.let { graph.log.append("tun unavailable — $it ${notice.refusalDetail}".trim()) }
        if (connected) {
            val helper = if (effective == TunnelMode.TUN) {
                ", via=" + (if (graph.tunMode.usesService) "service" else "own")
            } else {
                ""
            }
            graph.log.append("connected — mode=$effective$helper, ${describeOrigin()}")
        }
        if (notice.portsChanged) graph.log.append("proxy port changed — ${notice.proxyHostPort}")
    }

    /** Where a launch's config is coming from, as a line that says which. */
    private fun describeOrigin(): String = when (val o = graph.coordinator.configOrigin.value) {
        // A null origin is logged as server.
        null, ConfigOrigin.Server -> "config=server"
        is ConfigOrigin.Cache -> buildString {
            append("config=CACHE stored=").append(Instant.ofEpochMilli(o.storedAtMillis))
            append(" expires=").append(Instant.ofEpochMilli(o.expiresAtMillis))
            if (o.serverFailure.isNotBlank()) append(" server: ").append(o.serverFailure)
        }
    }

    // -----------------------------------------------------------------------------------------
    // Country control
    // -----------------------------------------------------------------------------------------

    /**
     * Point the live engine at [country] without a reconnect. Returns `true` when the country was
     * switched in place or the tunnel is already there (the caller must NOT reconnect); returns
     * `false` when the connection is down, a reconnect is needed or the switch failed.
     */
    suspend fun switchCountry(country: String?): Boolean = clientMutex.withLock {
        when (val result = graph.coordinator.switchCountry(country)) {
            is CountrySwitch.SwitchedInPlace -> {
                graph.log.append("country switched in place -> ${result.nodeId}")
                true
            }
            is CountrySwitch.AlreadyThere -> {
                graph.log.append("country unchanged — already on ${result.nodeId}")
                true
            }
            is CountrySwitch.NeedsReconnect -> {
                graph.log.append("country switch needs reconnect -> ${result.nodeId}")
                false
            }
            is CountrySwitch.Failed -> {
                graph.log.append("country switch failed: ${result.reason}")
                false
            }
            // NotConnected logs nothing and returns false.
            CountrySwitch.NotConnected -> false
        }
    }

    /**
     * Tear the tunnel down. A disconnect requested while connecting that only gets the mutex after
     * the connect finished keeps the tunnel, unless [force] is set. [reason] records the trigger;
     * it defaults to a plain USER disconnect.
     */
    suspend fun disconnect(force: Boolean = false, reason: DisconnectReason = DisconnectReason.USER) {
        // State is sampled before waiting for the mutex, so disconnectShouldProceed can compare
        // what the user saw with what holds once the lock is ours.
        val requestedFrom = graph.coordinator.state.value
        // Anything already waiting to reconnect for a setting must not outlive this request.
        userDisconnects.incrementAndGet()
        // The count is bumped before waiting for the mutex, so a setting-restart already queued on
        // it sees the watermark moved and declines.
        clientMutex.withLock {
            if (disconnectShouldProceed(requestedFrom, graph.coordinator.state.value, force)) {
                disconnectLocked(reason)
            } else {
                graph.log.append("disconnect requested while connecting arrived after connect — keeping the tunnel")
            }
        }
    }

    private suspend fun disconnectLocked(reason: DisconnectReason) {
        // Sampled before the teardown changes state. Connecting and Reconnecting also count, so a
        // cancelled attempt still logs "disconnected".
        val wasConnected = graph.coordinator.state.value.let {
            it is AppState.Connected || it is AppState.Connecting || it is AppState.Reconnecting
        }
        // The heartbeat stops before the teardown, so it cannot mark the intended drop in dropSeen
        // after stopLoop cleared it.
        stopLoop()
        graph.coordinator.disconnect(reason)
        _notice.value = null
        if (wasConnected) graph.log.append("disconnected")
    }

    /** Remove routes a previous run left behind; failures count as nothing removed. */
    fun cleanupLeftoverRoutes() {
        // A throwing cleanup counts as 0 and logs nothing.
        val removed = runCatching { graph.tunMode.cleanupLeftovers() }.getOrDefault(0)
        if (removed > 0) {
            graph.log.append("removed $removed leftover route(s) from a previous run")
        }
    }

    // -----------------------------------------------------------------------------------------
    // Sign out
    // -----------------------------------------------------------------------------------------

    /**
     * Sign out: stop the heartbeat and tear the tunnel down (best-effort), clear the notice, let
     * the coordinator and the login controller sign out, then log one line for [reason].
     */
    suspend fun signOut(reason: SignOutReason = SignOutReason.USER): Unit = clientMutex.withLock {
        val wasConnected = graph.coordinator.state.value.let {
            it is AppState.Connected || it is AppState.Connecting || it is AppState.Reconnecting
        }
        stopLoop()
        // Only the disconnect is best-effort. If onSignedOut or login.signOut throws, the
        // exception leaves the mutex and the sign-out line is not logged.
        runCatching { graph.coordinator.disconnect(DisconnectReason.SIGN_OUT) }
        _notice.value = null
        graph.coordinator.onSignedOut()

        graph.login.signOut()

        graph.log.append(signOutLogLine(reason, wasConnected))
    }

    // -----------------------------------------------------------------------------------------
    // Shutdown
    // -----------------------------------------------------------------------------------------

    /**
     * Full process shutdown: disconnect, disable the system proxy and stop traffic accounting
     * (each best-effort), then close the graph and cancel this tunnel's scope.
     */
    suspend fun shutdown() {
        // Each step is wrapped separately, so one failing does not skip the next. graph.close is
        // not wrapped, so scope.cancel runs only after it returns.
        runCatching { disconnect(reason = DisconnectReason.APP_EXIT) }
        runCatching { graph.systemProxy.disable() }
        runCatching { graph.traffic.stop() }
        graph.close()
        // Cancelling the scope ends the init collectors and the heartbeat.
        scope.cancel()
    }

    // -----------------------------------------------------------------------------------------
    // Heartbeat loop
    // -----------------------------------------------------------------------------------------

    private fun startLoop(wfpHeld: Boolean = false, routesHeld: Boolean = false) {
        // Only one loop runs. A call while it is active keeps the current beliefs and ignores the
        // held flags.
        if (loop?.isActive == true) return
        // Layers carried across a reconnect are ones we hold, so they start out believed.
        wfpBelieved = wfpHeld
        routesBelieved = routesHeld
        if (wfpHeld) graph.log.append("защита от утечки (WFP) удержана через переподключение")
        if (routesHeld) graph.log.append("защита от утечки (маршрутный слой) удержана через переподключение")
        loop = scope.launch { runStartLoop(this, routesHeld = routesHeld, wfpHeld = wfpHeld) }
    }

    /**
     * Flip one protection layer and remember whether it now EXISTS.
     *
     * Belief follows only from the engage/release call succeeding: a call that failed left the
     * previous state standing.
     */
    private fun applyLayer(layer: KillSwitchLayer, action: KillSwitchAction, believe: (Boolean) -> Unit) {
        val engage = when (action) {
            KillSwitchAction.ENGAGE -> true
            KillSwitchAction.RELEASE -> false
            // NOTHING returns without calling the helper or touching the belief.
            KillSwitchAction.NOTHING -> return
        }
        // Belief changes only on success, so a failed engage or release leaves the previous belief
        // standing and logs nothing.
        if (graph.tunMode.killSwitch(layer, engage).isSuccess) {
            believe(engage)
            graph.log.append("защита от утечки: слой ${layer.wire} ${if (engage) "поставлен" else "снят"}")
        }
    }

    /**
     * Clearing both beliefs means that after any teardown a later reconnectForSetting has nothing
     * to hold until an engage succeeds again.
     */
    private fun stopLoop() {
        loop?.cancel()
        loop = null
        wfpBelieved = false
        routesBelieved = false
        dropSeen.set(false)
    }

    /** Тело цикла `startLoop`: kill-switch, встроенный замер и watchdog. */
    private suspend fun runStartLoop(
        scope: CoroutineScope,
        routesHeld: Boolean,
        wfpHeld: Boolean,
    ) {
            // Начальное предположение о гардах — прошлая сессия ещё стоит (держали),
            // иначе false.
            var routesEngaged = routesHeld
            // Unlike routes and WFP, the firewall layer is never assumed held from a previous session.
            var firewallEngaged = false
            var wfpEngaged = wfpHeld
            // Возможность WFP: если в сессии вскрылось, что слой недоступен, план
            // строится без него.
            var wfpWorks = !routesHeld
            var proxyUnprotectedLogged = false  // «защиты нет» в прокси-режиме залогирована за сессию
            var serviceGoneLogged = false       // «служба недоступна» залогирована; сброс при успешном взводе WFP
            var wasReconnecting = false         // на прошлом тике состояние было Reconnecting
            var enabledBefore: Boolean? = null  // предыдущее значение тумблера (дифф для WFP)
            val checkAlive = TunnelAliveCheck(this)
            // Первый тик проверяет туннель после kill-switch, остальные — в начале тика.
            var firstTick = true
            while (scope.isActive) {
                val first = firstTick
                firstTick = false
                if (!first) checkAlive()
                val reconnecting = graph.coordinator.state.value is AppState.Reconnecting
                // getAndSet clears the drop flag, so each drop feeds the belief update on exactly one
                // tick.
                val dropped = dropSeen.getAndSet(false)
                routesEngaged = killSwitchBeliefAfterTick(routesEngaged, reconnecting, wasReconnecting, dropped)
                firewallEngaged = killSwitchBeliefAfterTick(firewallEngaged, reconnecting, wasReconnecting, dropped)
                wfpEngaged = killSwitchBeliefAfterTick(wfpEngaged, reconnecting, wasReconnecting, dropped)
                wasReconnecting = reconnecting
                // Kill-switch: план слоёв по состоянию и тумблеру; сбой тика цикл не останавливает.
                runCatching {
                    val enabled = graph.settings.killSwitchEnabled()
                    wfpEngaged = wfpBeliefBeforePlan(wfpEngaged, enabledBefore, enabled)
                    // The routes belief follows the toggle only once WFP is unusable, because
                    // otherwise WFP is the layer tied to the toggle.
                    if (!wfpWorks) routesEngaged = beliefBeforePlan(routesEngaged, enabledBefore, enabled)
                    enabledBefore = enabled

                    val tunActive = graph.tunMode.lastDecision is TunDecision.Use
                    val plan = killSwitchPlanFor(
                        graph.coordinator.state.value, enabled,
                        routesEngaged, firewallEngaged, wfpEngaged,
                        wfpWorks, tunActive,
                    )
                    // Snapshot taken before applying WFP, so a failure in this tick can be detected
                    // and the plan rebuilt below.
                    val plannedWfpWorks = wfpWorks
                    // В режиме прокси без WFP запасного слоя нет — сообщаем один раз за сессию.
                    if (enabled && !wfpWorks && !tunActive && !proxyUnprotectedLogged &&
                        killSwitchActionFor(graph.coordinator.state.value, enabled, false) == KillSwitchAction.ENGAGE
                    ) {
                        proxyUnprotectedLogged = true
                        graph.log.append("защита от утечки в режиме прокси без фильтров WFP невозможна: " +
                            "запасной слой маршрутов отрезал бы само ядро — не ставлю")
                    }
                    if (plan.wfp == KillSwitchAction.ENGAGE) {
                        val outcome = graph.tunMode.killSwitch(KillSwitchLayer.WFP, true)
                        val failure = outcome.exceptionOrNull()
                        if (outcome.isSuccess) {
                            wfpEngaged = true
                            // Resetting the flag means a later service outage gets logged again.
                            serviceGoneLogged = false
                            graph.log.append("защита от утечки (WFP) поставлена — режим " +
                                if (tunActive) "TUN" else "прокси")
                        } else if (failure is ServiceUnavailableException) {
                            // Служба недоступна — возможность WFP не снимаем, повторим на следующем тике.
                            if (!serviceGoneLogged) {
                                serviceGoneLogged = true
                                graph.log.append("защита от утечки не поставлена: служба недоступна — повторю")
                            }
                        } else {
                            // Иная ошибка — WFP в этой сессии считается недоступным.
                            wfpWorks = false
                            graph.log.append(
                                (if (tunActive) {
                                    "фильтры WFP недоступны, защита переходит на маршруты — "
                                } else {
                                    "фильтры WFP недоступны; в режиме прокси другой защиты нет — "
                                }) + (failure?.message ?: "причина неизвестна")
                            )
                        }
                    } else {
                        applyLayer(KillSwitchLayer.WFP, plan.wfp) { wfpEngaged = it }
                    }
                    // Возможность WFP сменилась в этом тике — маршруты и фаервол по новому плану.
                    val layers = if (wfpWorks == plannedWfpWorks) plan
                    else killSwitchPlanFor(
                        graph.coordinator.state.value, enabled,
                        routesEngaged, firewallEngaged, wfpEngaged,
                        wfpWorks, tunActive,
                    )
                    applyLayer(KillSwitchLayer.ROUTES, layers.routes) { routesEngaged = it }
                    applyLayer(KillSwitchLayer.FIREWALL, layers.firewall) { firewallEngaged = it }
                    graph.tunMode.noteRoutesKillSwitch(routesEngaged)
                }
                // Published even when the tick body failed, using whatever beliefs were updated before
                // the failure.
                wfpBelieved = wfpEngaged
                routesBelieved = routesEngaged

                if (first) {
                    checkAlive()
                    // Uses get rather than getAndSet, so the next tick still sees the drop. Skipping
                    // the probe lets the next tick re-plan right away without waiting.
                    if (dropSeen.get() || graph.coordinator.state.value !is AppState.Connected) continue
                }

                // Шаг цикла по состоянию: замер, пауза или конец сессии.
                when (loopStepFor(graph.coordinator.state.value)) {
                    LoopStep.HOLD -> delay(15_000)
                    LoopStep.END_SESSION -> break
                    LoopStep.PROBE -> {
                        try {
                            val before = graph.coordinator.activeOutboundTag()
                            graph.coordinator.runProbeRound()
                            val after = graph.coordinator.activeOutboundTag()
                            // A switch is logged only when both tags are known, so a round that starts
                            // or ends with no tag stays silent.
                            if (before != null && after != null && before != after) {
                                val note = graph.coordinator.lastSwitchNote?.let { " ($it)" } ?: ""
                                graph.log.append("switched — $before → $after$note")
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling the scope ends the loop instead of being logged
                            // as a failed round.
                            throw e
                        } catch (e: Exception) {
                            // Неудавшийся круг не останавливает цикл.
                            System.err.println("круг замеров не удался: $e")
                        }
                        // Watchdog: до следующего круга туннель проверяется каждые 3 с.
                        var tick = 0
                        // Five checks at 3 s each gives about 15 s between probe rounds, the same as
                        // the HOLD pause.
                        while (tick < 5) {
                            delay(3_000)
                            checkAlive()
                            tick++
                        }
                    }
                }
            }
    }

    /**
     * Judges each state against the one before it, so recovery notices follow
     * transitions, not states.
     */
    private class RecoveryNoticeCollector(
        private var previous: AppState,
        private val tunnel: DesktopTunnel,
    ) : FlowCollector<AppState> {

        override suspend fun emit(value: AppState) {
            when (recoveryTransition(previous, value)) {
                RecoveryTransition.LOST -> {
                    // Only a loss sets the drop flag; recovery and giving up leave it as is.
                    tunnel.dropSeen.set(true)
                    tunnel.graph.log.append("tunnel lost — recovering")
                }
                RecoveryTransition.RECOVERED -> tunnel.publishNotice(true)
                RecoveryTransition.GAVE_UP -> {
                    tunnel.graph.log.append("recovery failed — tunnel is down")
                    tunnel.publishNotice(false)
                }
                null -> Unit
            }
            // Updated last, so the transition above sees the old state.
            previous = value
        }
    }

    private class TunnelUpRefresher(
        private val scope: CoroutineScope,
        private val tunnel: DesktopTunnel,
    ) {
        // Without a tunnel up, the location is refreshed in place; a failed refresh is ignored.
        private val refreshOnDisconnect = FlowCollector<AppState> { current ->
            val tunnelUp = current is AppState.Connected ||
                current is AppState.Connecting ||
                current is AppState.Reconnecting
            // Connecting and Reconnecting count as up, so only Idle, SignedIn and SignedOut trigger
            // the refresh.
            if (!tunnelUp) scope.runCatching { tunnel.graph.location.refresh(false) }
        }

        suspend fun check(current: AppState) {
            // Calls the collector directly; each check refreshes at most once.
            refreshOnDisconnect.emit(current)
        }
    }

    /**
     * Liveness probe through the coordinator. CancellationException propagates;
     * any other failure of the probe is only logged.
     */
    private class TunnelAliveCheck(private val tunnel: DesktopTunnel) {
        suspend operator fun invoke() {
            try {
                tunnel.graph.coordinator.checkTunnelAlive()
            } catch (error: CancellationException) {
                // kotlinx's CancellationException is this class, so coroutine cancellation still ends
                // the caller.
                throw error
            } catch (error: Exception) {
                // Errors that are not Exceptions are not caught here.
                System.err.println("проверка живости туннеля не удалась: $error")
            }
        }
    }

    /**
     * Prints any uncaught background exception with its stack trace to stderr and does not rethrow
     * it.
     */
    private class TunnelExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            System.err.println("необработанное исключение в фоне: ${exception.stackTraceToString()}")
        }
    }
}
