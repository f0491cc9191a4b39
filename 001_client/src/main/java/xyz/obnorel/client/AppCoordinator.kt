package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.MinVersionDto
import xyz.obnorel.client.api.NewsDto
import xyz.obnorel.client.api.ProbePlan
import xyz.obnorel.client.api.ReconnectPolicy
import xyz.obnorel.client.api.SessionResponse
import xyz.obnorel.client.api.TelemetryItemDto
import xyz.obnorel.client.api.toConfig
import xyz.obnorel.client.api.toOption
import xyz.obnorel.client.api.toOutboundConfig
import xyz.obnorel.client.api.toPlan
import xyz.obnorel.client.api.toPolicy
import xyz.obnorel.client.api.toRouting
import xyz.obnorel.client.cache.CachedConfig
import xyz.obnorel.client.cache.CachedSessionPolicy
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.TunnelUnreachableException
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.ConfigSource
import xyz.obnorel.client.diag.ConnectionLostReason
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagRecord
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.DisconnectReason
import xyz.obnorel.client.diag.ProbeFailureReason
import xyz.obnorel.client.diag.TrafficCapture
import xyz.obnorel.client.diag.UserAction
import xyz.obnorel.client.diag.toDiagEvent
import xyz.obnorel.client.health.SilenceConfig
import xyz.obnorel.client.health.SilenceState
import xyz.obnorel.client.health.afterCheck
import xyz.obnorel.client.health.observeTraffic
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind
import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.probe.ProbeContext
import xyz.obnorel.client.probe.ProbeOutcome
import xyz.obnorel.client.probe.ProbeResult
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.probe.shouldProbe
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.selection.NodeMeasurement
import xyz.obnorel.client.selection.SwitchContext
import xyz.obnorel.client.selection.SwitchDecision
import xyz.obnorel.client.selection.SwitchPolicyConfig
import xyz.obnorel.client.selection.decideSwitch
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState
import xyz.obnorel.client.state.nextState

/**
 * @param connectionMode how the VPN routes traffic; read on demand.
 * @param whitelistCountry the selected whitelist country, read on demand like [preferredCountry].
 * @param killSwitchEnabled whether the kill switch is enabled; read on demand.
 */
public class AppCoordinator
/**
 * The suspend lambdas are called each time they are needed, so settings changes apply without
 * rebuilding the coordinator. The defaults are no preferred country, AUTO mode, no whitelist
 * country, kill switch on and no traffic capture.
 */
public constructor(
    private val api: ApiClient,
    private val core: VpnCore,
    private val sessionRepo: SessionRepository,
    private val cache: ConfigCache,
    private val policyCache: PolicyCache,
    private val diag: DiagnosticsBuffer,
    private val throughputProbe: ThroughputProbe,
    private val clock: Clock,
    private val networkInfo: NetworkInfo,
    private val trafficMonitor: TrafficMonitor = DefaultTrafficMonitor,
    private val preferredCountry: suspend () -> String? = { null },
    private val connectionMode: suspend () -> ConnectionMode = { ConnectionMode.AUTO },
    private val whitelistCountry: suspend () -> String? = { null },
    private val killSwitchEnabled: suspend () -> Boolean = { true },
    private val onMirrors: (List<String>) -> Unit = {},
    private val trafficCapture: () -> TrafficCapture? = { null },
    initialState: AppState = AppState.initial(),
)
{
    // In this class only dispatch writes this value, and always through nextState.
    private val _state = MutableStateFlow(initialState)

    /** Live state for the UI. */
    public val state: StateFlow<AppState> = _state.asStateFlow()

    private val _successorUrl = MutableStateFlow<String?>(null)

    /** Latest successor domain the panel told us about, or null. */
    public val successorUrl: StateFlow<String?> = _successorUrl.asStateFlow()

    private val _subscriptionExpiresAt = MutableStateFlow<String?>(null)

    /** Paid-through timestamp for the active period, or null when unknown. */
    public val subscriptionExpiresAt: StateFlow<String?> = _subscriptionExpiresAt.asStateFlow()

    private val _news = MutableStateFlow<NewsDto?>(null)

    /** Vendor announcement, or null when there is none. */
    public val news: StateFlow<NewsDto?> = _news.asStateFlow()

    private val _requiredVersion = MutableStateFlow<MinVersionDto?>(null)

    /** Minimum required app version, or null when unknown. */
    public val requiredVersion: StateFlow<MinVersionDto?> = _requiredVersion.asStateFlow()

    private val _configOrigin = MutableStateFlow<ConfigOrigin?>(null)

    /** Origin of the currently applied config, or null. */
    public val configOrigin: StateFlow<ConfigOrigin?> = _configOrigin.asStateFlow()

    private val _connectRefusal = MutableStateFlow<ApiErrorCode?>(null)

    /** Connect refusal the shell should announce, or null. */
    public val connectRefusal: StateFlow<ApiErrorCode?> = _connectRefusal.asStateFlow()

    // Serializes sign-in so the successor hint and the state change are applied together.
    private val mutex = Mutex()

    private var probePlan: ProbePlan? = null

    private var switchPolicyConfig: SwitchPolicyConfig? = null
    // Starts as NONE until a policy is supplied.
    private var reconnectPolicy: ReconnectPolicy = ReconnectPolicy.NONE

    /** Active outbounds, looked up by tag for activeOutboundTag/Address. */
    private var activeOutbounds: List<OutboundConfig> = emptyList()
    // Null means no active outbound, and activeOutboundAddress then returns null.
    private var activeTag: String? = null

    /** Rolling silence window. */
    private var silence: SilenceState = SilenceState()
    private val silenceConfig: SilenceConfig = SilenceConfig()
    // 12_000 ms gives a reachability check 12 seconds.
    private val reachabilityTimeoutMillis: Long = 12_000L

    /** Outbound tag → node id. */
    private var nodeByTag: Map<String, String> = emptyMap()

    /** Node id of the active outbound. */
    private var activeNodeId: String? = null

    /** Last known bandwidth of the active node. */
    private var lastActiveMbps: Double = 0.0

    /** Local speeds [nodeId → mbps], measured by the throughput probe. */
    private val _localSpeeds = MutableStateFlow<Map<String, Double>>(emptyMap())
    // Read-only view; only the coordinator writes the speed map.
    val localSpeeds: StateFlow<Map<String, Double>> = _localSpeeds.asStateFlow()

    /** Time of the last probe. */
    private var lastProbeAtMillis: Long = 0L

    // This is kept separately because lastProbeAtMillis starts at 0L and cannot show on its own
    // whether a probe ever ran.
    private var everProbed: Boolean = false

    /** Whether the active node is currently degraded. */
    private var activeDegraded: Boolean = false

    /** Last seen network fingerprint. */
    private var lastNetworkSnapshot: Triple<NetworkKind, String?, String?>? = null

    /** Timestamp of the last applied switch. */
    private var lastSwitchAtMillis: Long = 0L

    /** The routing the active tunnel is built with. */
    private var activeRouting: RuRouting = RuRouting()

    /** Node the user pinned, or null. */
    private var pinnedNodeId: String? = null

    private var liveCountryRequest: CountryRequest? = null
    private var confirmedCandidateId: String? = null
    private var confirmedStreak: Int = 0
    private var activeSinceMillis: Long = 0L
    public var lastSwitchNote: String? = null
        private set

    private fun dispatch(event: AppEvent) {
        // update reruns the lambda if another thread changed the state first, so nextState must
        // have no side effects and may be called more than once per event.
        _state.update { nextState(it, event) }
    }

    /** Tag of the active outbound. */
    public fun activeOutboundTag(): String? = activeTag

    /**
     * Host/IP of the active outbound, from the applied [OutboundConfig] (`settings.vnext[0].address`).
     * Null when there is no active outbound or its config carries no such address.
     */
    public fun activeOutboundAddress(): String? {
        val tag = activeTag ?: return null
        // Any missing level returns null instead of throwing: no outbound with the active tag, no
        // settings object, no vnext array, or a non-object entry.
        val out = activeOutbounds.firstOrNull { it.tag == tag }?.config ?: return null
        val vnext = (out["settings"] as? JsonObject)?.get("vnext") as? JsonArray ?: return null
        // Only the first vnext entry is read; any further servers in the array are ignored.
        val first = vnext.firstOrNull() as? JsonObject ?: return null
        return (first["address"] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Records the panel's successor domain hint and signs in.
     *
     * [successorUrl] is the panel's latest domain hint; `null` clears any prior hint.
     * @param subscriptionActive whether the subscription is currently active.
     */
    public suspend fun onSignedIn(subscriptionActive: Boolean, successorUrl: String?) {
        // The kotlinx Mutex is not reentrant, so nothing called inside this block may take the
        // same lock again, or the coroutine suspends forever.
        mutex.withLock {
            // The hint is written before the state changes, so anyone reacting to SignedIn already
            // reads the new successor URL, or null when the panel sent none.
            _successorUrl.value = successorUrl
            dispatch(AppEvent.SignedIn(subscriptionActive))
        }
    }

    /**
     * Clears the config cache and diagnostics buffer, ignoring failures of either,
     * then signals sign-out.
     */
    suspend fun onSignedOut() = mutex.withLock {
        runCatching { cache.clear() }
        runCatching { diag.clear() }
        _subscriptionExpiresAt.value = null
        dispatch(AppEvent.SignedOut)
    }

    /**
     * Restores a saved session while signed out, provided both a JWT and a device
     * token are stored.
     *
     * If the session request fails, the subscription is treated as active.
     */
    suspend fun restoreSession() {
        mutex.withLock {
            if (_state.value != AppState.SignedOut) return@withLock
            sessionRepo.jwt() ?: return@withLock
            sessionRepo.deviceToken() ?: return@withLock

            val active = try {
                val session = api.session(networkInfo.isMetered())
                applySession(session)
                session.subscription.active
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                true
            }
            dispatch(AppEvent.SignedIn(active))
        }
    }

    suspend fun recheckSubscription(): Boolean = mutex.withLock {
        recheckSubscriptionLocked(unreachableMeansActive = false)
    }

    /**
     * Re-reads the session to reflect the subscription right now.
     *
     * Runs with the mutex held: this is called from inside [connect]'s own
     * withLock block, and Mutex is not reentrant.
     *
     * @return what the fresh read concluded. On failure it returns
     * [unreachableMeansActive] unchanged, so a caller that already trusted the
     * snapshot does not start second-guessing it.
     */
    private suspend fun recheckSubscriptionLocked(unreachableMeansActive: Boolean): Boolean {
        if (_state.value != AppState.SignedIn) return false
        val active = try {
            val session = api.session(metered = networkInfo.isMetered())
            applySession(session)
            session.subscription.active
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            unreachableMeansActive
        }
        // An active subscription is dispatched so the state machine reflects it.
        if (active) dispatch(AppEvent.SignedIn(subscriptionActive = true))
        return active
    }

    /**
     * Copies whatever the server just said into the flows the interface reads.
     */
    private fun applySession(session: SessionResponse) {
        _successorUrl.value = session.successor?.url
        _subscriptionExpiresAt.value = session.subscription.expiresAt.takeIf { session.subscription.active }
        _news.value = session.news
        _requiredVersion.value = session.minVersion
        onMirrors(session.mirrors?.api ?: emptyList())
    }

    /**
     * Requests a connection: rechecks the subscription when signed in, then
     * acquires a config and raises the tunnel, recording a failure if that
     * does not succeed.
     */
    suspend fun connect(
        prefetched: PrefetchedConfig? = null,
        onPrefetchedDiscarded: (() -> Unit)? = null,
    ) {
        mutex.withLock {
            // Refresh the subscription first; an unreachable server counts as active.
            if (_state.value == AppState.SignedIn) {
                recheckSubscriptionLocked(unreachableMeansActive = true)
            }

            dispatch(AppEvent.ConnectRequested)
            if (_state.value !is AppState.Connecting) return

            if (!acquireConfigAndRaiseTunnel(prefetched, onPrefetchedDiscarded)) {
                dispatch(AppEvent.ConnectFailed)
                diag.record(DiagEvent.ConnectFailed(_connectRefusal.value))
            }
        }
    }

    /**
     * Takes a prefetched configuration or fetches one from the server, falls back to the
     * cache when needed, pins the node and raises the tunnel.
     */
    private suspend fun acquireConfigAndRaiseTunnel(
        prefetched: PrefetchedConfig? = null,
        onPrefetchedDiscarded: (() -> Unit)? = null,
    ): Boolean {
        var serverFailure: String? = null
        // Both are reset on every round so that a refusal or country request from an earlier
        // attempt never outlives it.
        _connectRefusal.value = null
        liveCountryRequest = null
        // A prefetched outcome is only used when it was placed for the country this round would request.
        val early = prefetched?.outcome?.let { taken ->
            val modeNow = connectionMode()
            val countryNow = countryFor(modeNow) ?: preferredCountry()
            if (taken.requestedCountry != countryNow) {
                onPrefetchedDiscarded?.invoke()
                null
            } else {
                // The prefetched outbounds are reordered for the mode read now, not the mode at
                // prefetch time.
                taken.copy(
                    outbounds = orderForMode(
                        taken.response.outbounds.map { it.toOutboundConfig() },
                        modeNow,
                        taken.response.nodeByTag,
                    ),
                )
            }
        }
        val outcome = early ?: try {
            fetchServerOutcome()
        } catch (t: CancellationException) {
            throw t
        } catch (e: ApiError) {
            // A definitive refusal must not be answered from the cache.
            if (isDefinitiveConnectRefusal(e.code)) {
                _connectRefusal.value = e.code
                return false
            }
            // The failure text is the message when it is non-blank, else the exception's simple
            // class name. It is later shown with the cache origin.
            serverFailure = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName.orEmpty()
            null
        } catch (e: Exception) {
            serverFailure = e.message?.takeIf { it.isNotBlank() } ?: e::class.simpleName.orEmpty()
            null
        }
        if (outcome != null) {
            _configOrigin.value = ConfigOrigin.Server
            // The configuration is saved before the tunnel is raised, so the cache holds it even
            // when raising fails.
            cache.save(
                CachedConfig(
                    nodeId = outcome.response.nodeId,
                    outbounds = outcome.outbounds,
                    expiresAtMillis = Instant.parse(outcome.response.expiresAt).toEpochMilliseconds(),
                    storedAtMillis = clock.nowMillis(),
                    nodeByTag = outcome.response.nodeByTag,
                    routing = outcome.response.routing?.toRouting() ?: RuRouting(),
                ),
            )
            // The node is pinned only when the outcome says so. Otherwise any earlier pin is
            // cleared.
            pinnedNodeId = outcome.response.nodeId.takeIf { outcome.pinned }
            probePlan = outcome.session.probePlan.toPlan()
            switchPolicyConfig = outcome.session.switchPolicy.toConfig()
            reconnectPolicy = outcome.session.reconnectPolicy.toPolicy()
            val raised = raiseWithTransportFallThrough(
                outbounds = outcome.outbounds,
                nodeId = outcome.response.nodeId,
                tagToNode = outcome.response.nodeByTag,
                routing = outcome.response.routing?.toRouting() ?: RuRouting(),
            )
            // The country request is recorded only after a successful raise on a node that was not
            // held.
            if (raised && !outcome.held) {
                liveCountryRequest = CountryRequest(outcome.requestedCountry)
            }
            return raised
        }
        // The server gave no configuration: fall back to the cached policy and config.
        policyCache.load()?.let { cachedPolicy ->
            probePlan = cachedPolicy.probePlan.toPlan()
            switchPolicyConfig = cachedPolicy.switchPolicy.toConfig()
            reconnectPolicy = cachedPolicy.reconnectPolicy.toPolicy()
        }
        val cached = cache.load() ?: return false
        _configOrigin.value = ConfigOrigin.Cache(cached.storedAtMillis, cached.expiresAtMillis, serverFailure ?: "")
        val held = heldNodeId()
        // Outbounds are ordered for the current mode, whatever mode was active when they were
        // cached.
        val ordered = orderForMode(cached.outbounds, connectionMode(), cached.nodeByTag)
        // A held node restricts the candidates to that node's outbounds.
        val outbounds = if (held == null) {
            ordered
        } else {
            ordered.filter { nodeIdForTag(it.tag, cached.nodeByTag) == held }
        }
        // If a held node has no outbounds in the cache, the round fails without raising anything.
        if (outbounds.isEmpty()) return false
        val nodeId = held ?: cached.nodeId
        // Without a held node, the node is pinned only when a country is in play.
        pinnedNodeId = if (held != null) {
            nodeId
        } else {
            (countryFor(connectionMode()) ?: preferredCountry())?.let { nodeId }
        }
        return raiseWithTransportFallThrough(
            outbounds = outbounds,
            nodeId = nodeId,
            tagToNode = cached.nodeByTag,
            routing = cached.routing,
        )
    }

    /**
     * Talk to the server: fetch the session, cache its policy, then connect.
     *
     * The outcome records whether a country or a held node was asked for.
     */
    private suspend fun fetchServerOutcome(): ServerConnectOutcome {
        val session = api.session(networkInfo.isMetered())
        applySession(session)
        policyCache.save(
            CachedSessionPolicy(session.probePlan, session.switchPolicy, session.reconnectPolicy),
        )

        // This check runs after the session has been applied and its policy cached, so a missing
        // token still leaves those updates in place. Inside prefetchConfig the error becomes null.
        val token = sessionRepo.deviceToken() ?: error("no device token registered")
        val mode = connectionMode()
        // The whitelist country takes precedence. The preferred country is used only when the mode
        // yields none.
        val country = countryFor(mode) ?: preferredCountry()
        val held = heldNodeId()
        val response = api.connect(
            nodeId = held ?: "auto",
            deviceToken = token,
            netType = netType(),
            asn = networkInfo.asn(),
            region = networkInfo.region(),
            country = country,
        )
        val ordered = orderForMode(
            response.outbounds.map { it.toOutboundConfig() },
            mode,
            response.nodeByTag,
        )
        return ServerConnectOutcome(
            response,
            ordered,
            session,
            pinned = country != null || held != null,
            requestedCountry = country,
            held = held != null,
        )
    }

    /**
     * Fetch a server outcome now and hold it for the next connect to consume. Runs only while
     * `Connected`, under the coordinator mutex, and is bounded by [timeoutMillis]; returns null on
     * timeout or failure.
     */
    suspend fun prefetchConfig(timeoutMillis: Long = PREFETCH_TIMEOUT_MILLIS): PrefetchedConfig? =
        mutex.withLock {
            // Outside `Connected`, this returns null without any network call. The mutex stays
            // held through the fetch, so other locked work waits up to timeoutMillis.
            if (_state.value !is AppState.Connected) return@withLock null
            val outcome = try {
                withTimeoutOrNull(timeoutMillis) { fetchServerOutcome() }
            } catch (e: CancellationException) {
                // Only a cancelled caller propagates; any other cancellation counts as a failed prefetch.
                if (!coroutineContext.isActive) throw e
                null
            } catch (e: Exception) {
                null
            }
            outcome?.let { PrefetchedConfig(it) }
        }

    /** The country the server would be asked for on the current connect, or null for none. */
    private suspend fun countryFor(mode: ConnectionMode): String? =
        when (mode) {
            ConnectionMode.WHITELIST -> whitelistCountry()
            else -> null
        }

    /**
     * The node id to reattach to, or null for a fresh pick.
     *
     * Held only while reconnecting with the kill switch enabled.
     */
    private suspend fun heldNodeId(): String? {
        // With no active node, this returns before the state or kill switch is read. The
        // kill-switch setting is queried only while reconnecting.
        val held = activeNodeId ?: return null
        if (_state.value !is AppState.Reconnecting) return null
        return held.takeIf { killSwitchEnabled() }
    }

    /**
     * An unknown tag maps to the active node. The result is null only when neither is known.
     */
    private fun nodeOf(tag: String): String? = nodeByTag[tag] ?: activeNodeId

    private suspend fun raiseWithTransportFallThrough(
        outbounds: List<OutboundConfig>,
        nodeId: String,
        tagToNode: Map<String, String> = emptyMap(),
        routing: RuRouting = RuRouting(),
    ): Boolean {
        // Fall through a dead *transport* to the same node's other transports before
        // returning false, so the caller can fall back to another pick.
        // At most 3 same-node attempts.
        val first = outbounds.firstOrNull() ?: return false
        val firstNode = nodeIdForTag(first.tag, tagToNode)
        val transports = outbounds
            .filter { nodeIdForTag(it.tag, tagToNode) == firstNode }
            .take(MAX_TRANSPORT_ATTEMPTS)
        for (transport in transports) {
            // Put this transport first, since raiseTunnel takes the first tag as active, and keep
            // every other outbound behind it; === compares identity, so equal-valued configs are
            // not dropped.
            val ordered = if (transport === first) outbounds else listOf(transport) + outbounds.filter { it !== transport }
            try {
                raiseTunnel(ordered, nodeId, tagToNode, routing)
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: TunnelUnreachableException) {
                // Dead transport, same node → try the next one; once all are exhausted,
                // return false so the caller can fall back.
                diag.record(DiagEvent.TransportUnreachable(transport.tag))
            } catch (_: Exception) {
                return false // any other failure ends the fall-through
            }
        }
        // Every tried transport was unreachable.
        return false
    }

    private suspend fun raiseTunnel(
        outbounds: List<OutboundConfig>,
        nodeId: String,
        tagToNode: Map<String, String> = emptyMap(),
        routing: RuRouting = RuRouting(),
    ) {
        // Throws on an empty list; the fall-through caller returns early on empty input.
        val tag = outbounds.first().tag
        core.start(outbounds, tag, routing)

        // State is written only after core.start returns, so a failed start leaves the previous
        // tunnel's fields untouched.
        activeOutbounds = outbounds
        activeTag = tag
        activeSinceMillis = clock.nowMillis()
        activeNodeId = nodeId
        nodeByTag = tagToNode
        activeRouting = routing
        // Rate readings belong to the previous tunnel, so they restart at zero.
        lastActiveMbps = 0.0

        dispatch(AppEvent.ConnectSucceeded(nodeId))
        diag.record(DiagEvent.ConnectionEstablished(
            nodeId, tag,
            runCatching { trafficCapture() }.getOrNull(),
            _configOrigin.value.let {
                when (it) {
                    ConfigOrigin.Server -> ConfigSource.SERVER
                    is ConfigOrigin.Cache -> ConfigSource.CACHE
                    null -> null
                }
            },
        ))
    }

    // Country switch on a live session. When the target tag is among the active outbounds
    // and the routing is unchanged, the core reroutes in place; otherwise the caller has
    // to reconnect to the node the backend picked.
    public suspend fun switchCountry(country: String?): CountrySwitch {
        // All session fields below are read and written under this lock, so concurrent switches
        // cannot interleave a half-applied switch.
        return mutex.withLock {
            if (_state.value !is AppState.Connected) return CountrySwitch.NotConnected
            val token = sessionRepo.deviceToken()
                ?: return CountrySwitch.Failed("no device token registered")
            val mode = connectionMode()
            // A country fixed by the connection mode overrides the caller's argument.
            val requested = countryFor(mode) ?: country
            val active = activeNodeId
            // The same request is already live → no-op.
            if (active != null && liveCountryRequest == CountryRequest(requested)) {
                return CountrySwitch.AlreadyThere(active)
            }
            val bundle = try {
                api.connect(
                    "auto",
                    token,
                    netType(),
                    networkInfo.asn(),
                    networkInfo.region(),
                    countryFor(mode) ?: country,
                )
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of reporting a
                // failed switch.
                throw c
            } catch (e: ApiError) {
                // Only definitive refusals are published; other API errors just fail this attempt.
                if (isDefinitiveConnectRefusal(e.code)) {
                    _connectRefusal.value = e.code
                }
                return CountrySwitch.Failed(e.message ?: e.code.toString())
            } catch (t: Exception) {
                return CountrySwitch.Failed(t.message ?: t::class.simpleName.orEmpty())
            }
            val bundleOutbounds = bundle.outbounds.map(JsonObject::toOutboundConfig)
            val ordered = orderForMode(bundleOutbounds, mode, bundle.nodeByTag)
            // The mode's ordering decides the target; an empty bundle leaves the session
            // untouched.
            val target = ordered.firstOrNull() ?: return CountrySwitch.Failed("empty bundle")
            // A bundle without routing compares as the default routing, not as "unchanged".
            val bundleRouting = bundle.routing?.toRouting() ?: RuRouting()
            val hotInPlace =
                activeOutbounds.any { it.tag == target.tag } && bundleRouting == activeRouting
            // Returns before any field is touched, so the live session stays exactly as it was.
            if (!hotInPlace) return CountrySwitch.NeedsReconnect(bundle.nodeId)
            // The core switches first. If this throws, none of the fields below change.
            core.switchActive(target.tag)
            activeTag = target.tag
            activeSinceMillis = clock.nowMillis()
            activeNodeId = bundle.nodeId
            // Pinned only when a country was asked for.
            pinnedNodeId = if (countryFor(mode) ?: country != null) bundle.nodeId else null
            liveCountryRequest = CountryRequest(requested)
            lastSwitchAtMillis = clock.nowMillis()
            // Throughput resets so the new outbound is not judged by the old one's rate.
            lastActiveMbps = 0.0
            // The cache keeps the current outbound set, promoted toward the new node. The routing
            // is unchanged because hotInPlace required equality.
            cache.save(
                CachedConfig(
                    nodeId = bundle.nodeId,
                    outbounds = promoteNode(activeOutbounds, bundle.nodeId, nodeByTag, target.tag),
                    expiresAtMillis = Instant.parse(bundle.expiresAt).toEpochMilliseconds(),
                    storedAtMillis = clock.nowMillis(),
                    nodeByTag = nodeByTag,
                    routing = activeRouting,
                )
            )
            dispatch(AppEvent.SwitchedTo(bundle.nodeId))
            CountrySwitch.SwitchedInPlace(bundle.nodeId)
        }
    }

    /**
     * Whether the live country request still matches the country the current connection mode
     * selects, falling back to the preferred country when the mode selects none.
     */
    suspend fun connectedAsSelected(): Boolean = mutex.withLock {
        val state = _state.value
        if (state is AppState.Connected) {
            val live = liveCountryRequest
            live == CountryRequest(countryFor(connectionMode()) ?: preferredCountry())
        } else {
            false
        }
    }

    /**
     * Re-orders the active outbounds for the current [connectionMode] and switches to the
     * first outbound that belongs to the live node, if that is not already the active one.
     * Returns whether a switch happened.
     */
    suspend fun applyConnectionMode(): Boolean = mutex.withLock {
        if (_state.value !is AppState.Connected) return false
        val liveTag = activeTag ?: return false
        // A tag with no entry in nodeByTag counts as its own node.
        val liveNodeId = nodeByTag[liveTag] ?: liveTag

        val ranked = orderForMode(activeOutbounds, connectionMode(), nodeByTag)
        // Only outbounds on the live node are candidates, so changing the mode reorders within one
        // node and never moves to another node.
        val topTag = ranked.firstOrNull { (nodeByTag[it.tag] ?: it.tag) == liveNodeId }?.tag
            ?: return false

        // Already first, so the timestamps stay as they are.
        if (topTag == liveTag) return false

        // The core switches before any field changes, so if switchActive throws, activeTag and
        // both timestamps keep their old values.
        core.switchActive(topTag)
        activeTag = topTag
        activeSinceMillis = clock.nowMillis()
        lastSwitchAtMillis = clock.nowMillis()
        dispatch(AppEvent.SwitchedTo(nodeIdForTag(topTag, nodeByTag)))
        return true
    }

    suspend fun disconnect(reason: DisconnectReason = DisconnectReason.USER) = mutex.withLock {
        // Captured before dispatch, which changes the state this test reads.
        val wasUp = _state.value.let {
            it is AppState.Connected ||
                it is AppState.Connecting ||
                it is AppState.Reconnecting
        }
        // The finally block clears the tunnel fields and dispatches even if core.stop() throws.
        try {
            core.stop()
        } finally {
            activeOutbounds = emptyList()
            activeTag = null
            activeNodeId = null
            nodeByTag = emptyMap()
            pinnedNodeId = null
            liveCountryRequest = null
            dispatch(AppEvent.DisconnectRequested)
            // only a tunnel that was up or coming up is worth recording.
            if (wasUp) diag.record(DiagEvent.Disconnected(reason))
        }
    }

    /**
     * The connectivity-detector tick. A traffic reading feeds the silence
     * detector, which may escalate to a reachability check; a stopped core or
     * a failed check drops the tunnel and starts recovery.
     */
    suspend fun checkTunnelAlive() {
        // Cheap unlocked early exit; the decision below repeats the check.
        if (_state.value !is AppState.Connected) return
        // The traffic snapshot is taken off the mutex; the decision applies atomically.
        val running = core.isRunning()
        val rate = if (running) trafficMonitor.rate() else null // no stats once the core is gone
        val drop = mutex.withLock {
            // State is re-read under the lock because a disconnect may have run between the
            // unlocked check and acquiring the mutex; a stale tick then changes nothing.
            if (_state.value !is AppState.Connected) return@withLock false
            var drop = false
            // Re-read under the lock; the earlier snapshot only decides whether traffic is
            // sampled.
            if (!core.isRunning()) {
                // The core stopped while still Connected: a core error.
                diag.record(DiagEvent.ConnectionLost(reason = ConnectionLostReason.CORE_ERROR))
                drop = true
            } else {
                val decision = observeTraffic(silence, rate, clock.nowMillis(), silenceConfig)
                // The detector state is stored back so silence accumulates across ticks.
                silence = decision.state
                if (decision.verify) {
                    // This check runs while the mutex is held, so a concurrent disconnect waits up
                    // to reachabilityTimeoutMillis.
                    val reachable = core.verifyReachable(reachabilityTimeoutMillis)
                    val outcome = afterCheck(silence, reachable, silenceConfig)
                    silence = outcome.state
                    if (outcome.declareDead) {
                        diag.record(DiagEvent.ConnectionLost(reason = ConnectionLostReason.TIMEOUT))
                        drop = true
                    }
                }
            }
            if (drop) {
                activeDegraded = true
                dispatch(AppEvent.TunnelDropped)
            }
            drop
        }
        // Recovery runs after the lock is released; kotlinx Mutex is not reentrant, so any call
        // that locks it from inside would suspend forever.
        if (drop) recoverTunnel()
    }

    /**
     * Retries raising the tunnel with backoff while the state is still
     * Reconnecting. A server refusal stops the retries. When the attempts run
     * out, stops the core, clears the active selection and reports the failure.
     */
    private suspend fun recoverTunnel() {
        // Read once so a policy change mid-loop keeps this loop's attempt count and backoff.
        val policy = reconnectPolicy
        for (attempt in 0 until policy.attempts) {
            // The backoff waits outside the lock, so other operations can take the mutex
            // meanwhile.
            delay(policy.backoffFor(attempt))
            val raised = mutex.withLock {
                // Returning inside withLock releases the lock and ends recovery once something
                // else has moved the state on.
                if (_state.value !is AppState.Reconnecting) return
                try {
                    acquireConfigAndRaiseTunnel()
                } catch (e: CancellationException) {
                    // Rethrown so the generic catch below never swallows coroutine cancellation.
                    throw e
                } catch (t: Exception) {
                    false
                }
            }
            if (raised) {
                return
            }
            if (_connectRefusal.value != null) {
                // A server refusal stops the retries.
                break
            }
        }
        mutex.withLock {
            // Rechecked because the state may have changed after the last attempt released the
            // lock.
            if (_state.value !is AppState.Reconnecting) return
            try {
                // A failing stop is ignored so the selection is still cleared and the failure
                // reported.
                core.stop()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            activeOutbounds = emptyList()
            activeTag = null
            activeNodeId = null
            nodeByTag = emptyMap()
            dispatch(AppEvent.ConnectFailed)
            diag.record(DiagEvent.ConnectFailed(_connectRefusal.value))
        }
    }

    private fun buildSwitchNote(activeMbps: Double, candidates: List<NodeMeasurement>, chosen: String): String {
        val candMbps = candidates.firstOrNull { it.nodeId == chosen }?.mbps
        val activeStr = if (activeMbps.isFinite()) formatMbpsShort(activeMbps) else "нет замера"
        val candStr = candMbps?.let { formatMbpsShort(it) } ?: "нет замера"
        // A NaN, infinite or non-positive active speed counts as an emergency switch.
        val emergency = activeMbps.isFinite().not() || activeMbps <= 0.0
        return if (emergency) {
            "аварийно: активный не отдал скорость, кандидат $candStr"
        } else {
            "по замеру: активный $activeStr, кандидат $candStr"
        }
    }

    private fun formatMbpsShort(mbps: Double): String {
        // Truncates to one decimal: 12.37 gives 123, shown as "12,3 Мбит/с".
        val t = (mbps * 10).toLong()
        return "${t / 10},${t % 10} Мбит/с"
    }

    /**
     * Executes one probe round: measures candidates, feeds the switch policy, and switches if warranted.
     *
     * State is read and applied under [mutex]; the probes themselves run outside it.
     * Returns early without a plan, policy, active tag or outbounds, or when no probe is due.
     */
    suspend fun runProbeRound() {
        val snapshot = mutex.withLock {
            val plan = probePlan ?: return
            val policy = switchPolicyConfig ?: return
            val tag = activeTag ?: return
            val outbounds = activeOutbounds
            if (outbounds.isEmpty()) return
            val now = clock.nowMillis()
            val networkNow = Triple(networkInfo.kind(), networkInfo.asn(), networkInfo.region())
            // The first observed snapshot never counts as a network change, because there is
            // nothing earlier to compare it with.
            val networkChanged = lastNetworkSnapshot?.let { it != networkNow } ?: false
            lastNetworkSnapshot = networkNow
            // The degraded flag is cleared as soon as it is read, so one degradation report
            // triggers at most one evaluation, even when no probe turns out to be due.
            val probeDue = shouldProbe(
                ProbeContext(
                    lastProbeAtMillis = lastProbeAtMillis,
                    nowMillis = now,
                    intervalMillis = plan.intervalMillis,
                    networkChanged = networkChanged,
                    activeDegraded = activeDegraded.also { activeDegraded = false },
                    everProbed = everProbed,
                    awaitingConfirmation = confirmedCandidateId != null &&
                        confirmedStreak < policy.confirmSamples,
                    confirmIntervalMillis = policy.confirmIntervalMillis,
                ),
            ) != null
            if (!probeDue) return
            // An explicit pin wins; with the kill switch on, the active node is treated as pinned.
            val pinned = pinnedNodeId ?: activeNodeId?.takeIf { killSwitchEnabled() }
            ProbeRoundSnapshot(plan, policy, tag, outbounds, pinned)
        }

        // One entry per node first, then the remaining entries, up to the plan's candidate count.
        val measurable = snapshot.pinnedNodeId?.let { nodeId ->
            snapshot.outbounds.filter { nodeOf(it.tag) == nodeId }
        } ?: snapshot.outbounds
        // A boolean sort key puts the active tag first, and the stable sort keeps the rest in
        // their order.
        val prioritized = measurable.sortedByDescending { it.tag == snapshot.tag }
        val seen = mutableSetOf<String>()
        val unique = prioritized.filter { seen.add(nodeOf(it.tag) ?: it.tag) }
        // Example: tags a1 and a2 on node A, b1 on node B, active a1, 2 candidates gives a1, b1;
        // with 3 candidates it gives a1, b1, a2.
        val candidates = (unique + prioritized).distinct()
            .take(snapshot.plan.candidates)

        val rate = trafficMonitor.rate()
        // Traffic is sampled once, before this round's probes start.
        val trafficActive = rate != null &&
            rate.totalBytesPerSecond >= snapshot.policy.activeTrafficBytesPerSecond

        // The probes run one after another and outside the mutex, so the state may change while
        // they run.
        val results = candidates.map { out ->
            throughputProbe.probe(out, snapshot.plan.payloadBytes, snapshot.plan.warmupBytes, snapshot.plan.timeoutMillis)
        }

        for (r in results) diag.record(r.toProbeDiagEvent())

        _localSpeeds.update { prev ->
            val next = prev.toMutableMap()
            // Several entry tags can belong to one node; keep the best successful speed per node.
            results.groupBy { nodeIdForTag(it.nodeId, nodeByTag) }.forEach { (nodeId, rs) ->
                val mbps = rs.filter { r -> r.outcome == ProbeOutcome.OK && r.mbps > 0.0 }
                    .maxOfOrNull { it.mbps }
                // A node with no successful positive result is dropped instead of keeping an older
                // speed.
                if (mbps != null) next[nodeId] = mbps else next.remove(nodeId)
            }
            next
        }

        // Apply probe results & telemetry only if the active node has not flipped mid-probe.
        val reportNode = mutex.withLock {
            // If the active tag changed during probing, the whole round is discarded: the probe
            // time, streak and telemetry are left untouched.
            if (activeTag != snapshot.tag) return
            everProbed = true
            val now = clock.nowMillis()
            lastProbeAtMillis = now
            val measurements = results.map { r -> NodeMeasurement(r.nodeId, r.mbps, nodeOf(r.nodeId)) }
            // If the active tag was not probed this round, the previous active speed is reused.
            val activeMbps = results.firstOrNull { it.nodeId == snapshot.tag }?.mbps ?: lastActiveMbps
            lastActiveMbps = activeMbps

            fun contextWith(streak: Int, confirmedId: String?) = SwitchContext(
                activeNodeId = snapshot.tag,
                activeMbps = activeMbps,
                nowMillis = now,
                lastSwitchAtMillis = lastSwitchAtMillis,
                trafficActive = trafficActive,
                consecutiveBetterSamples = streak,
                confirmedNodeId = confirmedId,
                activeAgeMillis = if (activeSinceMillis > 0L) {
                    (now - activeSinceMillis).coerceAtLeast(1L)
                } else {
                    // 0 means no active start is recorded. Once set, the duration is at least 1 ms, even
                    // if nowMillis equals or precedes activeSinceMillis.
                    0L
                },
                activeNode = nodeOf(snapshot.tag),
            )

            // The first pass only finds which candidate the policy is pointing at. That updates
            // the streak the final decision sees.
            val trialCtx = contextWith(confirmedStreak, confirmedCandidateId)
            val trial = decideSwitch(measurements, trialCtx, snapshot.policy)
            val trialSwitchTo = trial.observedCandidateId
            // Example: the same candidate in three rounds in a row gives 1, 2, 3. A different
            // candidate resets the count to 1, and no candidate resets it to 0.
            confirmedStreak = if (trialSwitchTo != null && trialSwitchTo == confirmedCandidateId) {
                confirmedStreak + 1
            } else if (trialSwitchTo != null) {
                1
            } else {
                0
            }
            confirmedCandidateId = trialSwitchTo

            val finalCtx = contextWith(confirmedStreak, confirmedCandidateId)
            val decision = decideSwitch(measurements, finalCtx, snapshot.policy)

            diag.record(decision.toDiagEvent(snapshot.tag))

            if (decision is SwitchDecision.SwitchTo) {
                // The note is built before the switch, while activeMbps still belongs to the
                // outgoing tag.
                lastSwitchNote = buildSwitchNote(activeMbps, measurements, decision.nodeId)
                core.switchActive(decision.nodeId)
                activeTag = decision.nodeId
                activeSinceMillis = now
                // A tag with no node mapping keeps the previous node id.
                activeNodeId = nodeByTag[decision.nodeId] ?: activeNodeId
                lastSwitchAtMillis = now
                dispatch(AppEvent.SwitchedTo(nodeIdForTag(decision.nodeId, nodeByTag)))
            }
            // A null node id ends the round here, and no telemetry is sent.
            activeNodeId
        } ?: return

        sendTelemetryQuietly(reportNode, results)
    }

    suspend fun countries(): List<CountryOption> {
        val response = api.nodes(netType(), networkInfo.asn(), networkInfo.region())
        return response.countries.map { it.toOption() }
    }

    suspend fun diagnostics(): List<DiagRecord> = diag.snapshot()

    suspend fun noteUserAction(action: UserAction) { diag.record(DiagEvent.UserChanged(action)) }

    /**
     * The enum constant name, lowercased, is the wire value for the network type.
     */
    private fun netType(): String = networkInfo.kind().name.lowercase()

    private suspend fun sendTelemetryQuietly(nodeTag: String, probeResults: List<ProbeResult>) {
        if (probeResults.isEmpty()) return
        // A round with no successful probe is not reported at all, so failures are only sent
        // alongside at least one OK result.
        if (probeResults.none { it.outcome == ProbeOutcome.OK }) return
        try {
            // Without a device token, telemetry is skipped silently.
            val deviceToken = sessionRepo.deviceToken() ?: return
            api.telemetry(
                deviceToken = deviceToken,
                netType = netType(),
                asn = networkInfo.asn(),
                region = networkInfo.region(),
                items = probeResults.map {
                    // When nodeOf gives null, the round's nodeTag is reported instead.
                    TelemetryItemDto(
                        nodeId = nodeOf(it.nodeId) ?: nodeTag,
                        mbps = if (it.outcome == ProbeOutcome.OK) it.mbps else 0.0,
                        outcome = when (it.outcome) {
                            ProbeOutcome.OK -> "ok"
                            ProbeOutcome.TIMEOUT -> "timeout"
                            ProbeOutcome.FAILED -> "handshake_failed"
                        },
                    )
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (_: Exception) {
            // best-effort: ошибки отправки телеметрии игнорируются
        }
    }

    private fun ProbeResult.toProbeDiagEvent(): DiagEvent = when (outcome) {
        ProbeOutcome.OK -> DiagEvent.ProbeCompleted(nodeId, mbps)
        ProbeOutcome.TIMEOUT -> DiagEvent.ProbeFailed(nodeId, ProbeFailureReason.TIMEOUT)
        // A FAILED probe without failure details is reported as UNKNOWN with no HTTP status.
        ProbeOutcome.FAILED -> DiagEvent.ProbeFailed(
            nodeId,
            failure?.reason ?: ProbeFailureReason.UNKNOWN,
            failure?.httpStatus,
        )
    }

    /**
     * Both decision kinds expose the candidate they looked at, so it can be passed on through the
     * context.
     */
    private val SwitchDecision.observedCandidateId: String?
        get() = when (this) {
            is SwitchDecision.Stay -> candidateNodeId
            is SwitchDecision.SwitchTo -> nodeId
        }

    private data class CountryRequest(val country: String?)
}

internal const val PREFETCH_TIMEOUT_MILLIS = 5_000L

internal const val PROBE_WARMUP_MILLIS = 60_000L

internal const val MAX_TRANSPORT_ATTEMPTS = 3

/** Codes that mean the server refused the connect outright, so retrying is pointless. */
internal fun isDefinitiveConnectRefusal(code: ApiErrorCode): Boolean = when (code) {
    ApiErrorCode.UNAUTHORIZED,
    ApiErrorCode.SUBSCRIPTION_INACTIVE,
    ApiErrorCode.NOT_FOUND,
    ApiErrorCode.DEVICE_LIMIT_REACHED,
    ApiErrorCode.NOT_CONFIRMED,
    ApiErrorCode.INSTALL_IN_USE,
    -> true
    // Transient: rate limits, unavailability and transport faults may clear on their own.
    ApiErrorCode.RATE_LIMITED,
    ApiErrorCode.UNAVAILABLE,
    ApiErrorCode.TRANSPORT,
    -> false
}

/**
 * The transport suffixes server-built tags carry (`nl-ams-grpc`,
 * `nl-ams-hy2`).
 */
private val TRANSPORT_SUFFIXES = setOf("tcp", "grpc", "xhttp", "hy2")

/**
 * The node an outbound tag belongs to: the entry in [nodeByTag] when
 * present, else derived from the name. Tags shaped `<node>-<transport>`
 * map to their node (`nl-ams-grpc` → `nl-ams`); tags of any other shape
 * are left as-is, so they are their own node.
 */
internal fun nodeIdForTag(tag: String, nodeByTag: Map<String, String>): String {
    // An explicit mapping wins over the name, so a tag of any shape can be assigned to a node.
    nodeByTag[tag]?.let { return it }
    // The empty default means a tag without '-' never matches a suffix and stays its own node.
    val suffix = tag.substringAfterLast('-', "")
    // The length check keeps a bare "-grpc" from mapping to an empty node id.
    return if (suffix in TRANSPORT_SUFFIXES && tag.length > suffix.length + 1) {
        tag.substringBeforeLast('-')
    } else {
        tag
    }
}

/**
 * Moves [nodeId]'s tags in front of every other node, with [firstTag]
 * placed first of all. The remaining tags keep their relative order.
 */
internal fun promoteNode(
    outbounds: List<OutboundConfig>,
    nodeId: String,
    nodeByTag: Map<String, String>,
    firstTag: String,
): List<OutboundConfig> {
    val (mine, others) = outbounds.partition {
        // firstTag is promoted even when it belongs to another node.
        nodeIdForTag(it.tag, nodeByTag) == nodeId || it.tag == firstTag
    }
    // Example: a-tcp, b-grpc, a-hy2 with nodeId a and firstTag a-hy2 give a-hy2, a-tcp, b-grpc.
    return mine.filter { it.tag == firstTag } + mine.filterNot { it.tag == firstTag } + others
}
