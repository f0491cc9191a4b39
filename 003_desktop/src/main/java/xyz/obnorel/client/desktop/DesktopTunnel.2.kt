package xyz.obnorel.client.desktop

import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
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
import xyz.obnorel.client.desktop.core.TunDecision
import xyz.obnorel.client.desktop.core.TunRefusal
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.desktop.core.WindowsTunMode
import xyz.obnorel.client.desktop.core.reconnectHoldingProtection
import xyz.obnorel.client.desktop.service.KillSwitchLayer
import xyz.obnorel.client.diag.DisconnectReason
import xyz.obnorel.client.state.AppState

/**
 * Orchestrates connect, disconnect, setting-driven reconnects, country switches and sign-out for
 * the desktop client on top of the shared coordinator, and publishes a notice after every connect
 * attempt so the UI can explain what happened.
 */
class DesktopTunnel(private val graph: DesktopGraph) {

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

    // Failures of the background coroutines are swallowed so they never reach the thread's
    // uncaught-exception handler.
    private val handler = CoroutineExceptionHandler { _, _ -> }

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
        scope.launch {
            // Restore finishes before collection starts, so a Connected emission cannot save over
            // the snapshot before it is read.
            runCatching { graph.location.restore() }
            // Keep the persisted location in step with what is actually applied (Connected)
            // from here on.
            graph.coordinator.state.collect { s ->
                if (s is AppState.Connected) launch { runCatching { graph.location.save() } }
            }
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
            effectiveMode = effective,
            tunRefusal = refusal,
            refusalDetail = fellBack?.detail.orEmpty(),
            proxyHostPort = if (effective == TunnelMode.SYSTEM_PROXY) graph.proxyHostPort else null,
            portsChanged = graph.portsChanged,
            logDir = graph.log.location(),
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
        // Cancelling the scope ends both init collectors and the heartbeat.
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
        loop = scope.launch {
            // Layers held over from the previous connection get a quicker first look.
            var heldOver = wfpHeld || routesHeld
            while (isActive) {
                // Only the first tick after a held-over reconnect is 3 s; every later tick is 15
                // s.
                delay(if (heldOver) LIVENESS_TICK_MILLIS else TICK_MILLIS)
                heldOver = false
                // dropSeen is sticky: only stopLoop clears it, even if the tunnel comes back.
                if (state.value !is AppState.Connected) dropSeen.set(true)
            }
        }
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

    private companion object {
        const val TICK_MILLIS = 15_000L
        const val LIVENESS_TICK_MILLIS = 3_000L
    }
}
