package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.toOutboundConfig
import xyz.obnorel.client.cache.CachedSessionPolicy
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import xyz.obnorel.client.platform.NetworkInfo
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.state.AppState

class AppCoordinator(
    private val api: ApiClient,
    private val sessionRepo: SessionRepository,
    private val policyCache: PolicyCache,
    private val networkInfo: NetworkInfo,
    private val preferredCountry: suspend () -> String?,
    private val connectionMode: suspend () -> ConnectionMode,
    private val whitelistCountry: suspend () -> String,
    private val killSwitchEnabled: suspend () -> Boolean,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Disconnected)

    private val mutex = Mutex()

    /** node tag → the server node id that produced it. */
    private var nodeByTag: Map<String, String> = emptyMap()

    /** The node id of the tunnel we hold. */
    private var activeNodeId: String? = null

    /**
     * Talk to the server: fetch the session, cache its policy, then connect.
     *
     * The outcome records whether a country or a held node was asked for.
     */
    private suspend fun fetchServerOutcome(): ServerConnectOutcome {
        val session = api.session(networkInfo.isMetered)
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
            carrierAsn = networkInfo.asn(),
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
            responseHolds = country != null || held != null,
            requestedCountry = country,
            requestedNodeId = held != null,
        )
    }

    /**
     * Fetch a server outcome now and hold it for the next connect to consume. Runs only while
     * `Connected`, under the coordinator mutex, and is bounded by [timeoutMillis]; returns null on
     * timeout or failure.
     */
    suspend fun prefetchConfig(timeoutMillis: Long = 5_000): PrefetchedConfig? =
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
}
