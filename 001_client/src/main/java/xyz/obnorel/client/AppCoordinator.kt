package xyz.obnorel.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.MinVersionDto
import xyz.obnorel.client.api.NewsDto
import xyz.obnorel.client.api.ProbePlan
import xyz.obnorel.client.api.ReconnectPolicy
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.TrafficCapture
import xyz.obnorel.client.health.SilenceConfig
import xyz.obnorel.client.health.SilenceState
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.platform.NetworkKind
import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.selection.SwitchPolicyConfig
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
 * rebuilding the coordinator. The defaults are no preferred country, FULL mode, no whitelist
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
    private val connectionMode: suspend () -> ConnectionMode = { ConnectionMode.FULL },
    private val whitelistCountry: suspend () -> String? = { null },
    private val killSwitchEnabled: suspend () -> Boolean = { true },
    private val onMirrors: (List<String>) -> Unit = {},
    private val trafficCapture: () -> TrafficCapture? = { null },
    initialState: AppState = AppState.Idle,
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
    private var lastSwitchNote: String? = null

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
}
