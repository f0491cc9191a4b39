package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.toOutboundConfig
import xyz.obnorel.client.api.toRouting
import xyz.obnorel.client.cache.CachedConfig
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

public class AppCoordinator(
    private val api: ApiClient,
    private val core: VpnCore,
    private val sessionRepo: SessionRepository,
    private val cache: ConfigCache,
    private val clock: Clock,
    private val networkInfo: NetworkInfo,
    private val connectionMode: suspend () -> ConnectionMode,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Disconnected)

    private val _connectRefusal = MutableStateFlow<ApiErrorCode?>(null)

    private val mutex = Mutex()

    // The outbounds last applied to the core — eligible targets for a hot switch.
    private var activeOutbounds: List<OutboundConfig> = emptyList()
    private var activeTag: String? = null

    // outbound tag → server node id for the active bundle.
    private var nodeByTag: Map<String, String> = emptyMap()
    private var activeNodeId: String? = null
    private var lastActiveMbps: Double = 0.0
    private var lastSwitchAtMillis: Long = 0

    private var activeRouting: RuRouting = RuRouting()
    private var pinnedNodeId: String? = null

    // Parameters of the last country request applied to the live session.
    private var liveCountryRequest: CountryRequest? = null
    private var activeSinceMillis: Long = 0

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
                    expiresAtMs = Instant.parse(bundle.expiresAt).toEpochMilliseconds(),
                    savedAtMs = clock.nowMillis(),
                    nodeByTag = nodeByTag,
                    routing = activeRouting,
                )
            )
            dispatch(AppEvent.SwitchedTo(bundle.nodeId))
            CountrySwitch.SwitchedInPlace(bundle.nodeId)
        }
    }

}
