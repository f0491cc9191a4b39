package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.ProbePlan
import xyz.obnorel.client.api.ReconnectPolicy
import xyz.obnorel.client.api.toConfig
import xyz.obnorel.client.api.toOutboundConfig
import xyz.obnorel.client.api.toPlan
import xyz.obnorel.client.api.toPolicy
import xyz.obnorel.client.api.toRouting
import xyz.obnorel.client.cache.CachedConfig
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.selection.SwitchPolicyConfig

class AppCoordinator(
    private val cache: ConfigCache,
    private val policyCache: PolicyCache,
    private val clock: Clock,
    private val preferredCountry: suspend () -> String?,
    private val connectionMode: suspend () -> ConnectionMode,
) {
    private val _configOrigin = MutableStateFlow<ConfigOrigin>(ConfigOrigin.Server)

    private val _connectRefusal = MutableStateFlow<ApiErrorCode?>(null)

    private var probePlan: ProbePlan? = null

    private var switchPolicyConfig: SwitchPolicyConfig? = null

    private var reconnectPolicy: ReconnectPolicy = ReconnectPolicy()

    private var nodeByTag: Map<String, String> = emptyMap()

    private var pinnedNodeId: String? = null

    private var liveCountryRequest: CountryRequest? = null

    /**
     * Takes a prefetched configuration or fetches one from the server, falls back to the
     * cache when needed, pins the node and raises the tunnel.
     */
    public suspend fun acquireConfigAndRaiseTunnel(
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
}
