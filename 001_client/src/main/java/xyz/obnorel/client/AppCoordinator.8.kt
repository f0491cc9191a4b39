package xyz.obnorel.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.mode.orderForMode
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.state.AppEvent
import xyz.obnorel.client.state.AppState

class AppCoordinator(
    private val core: VpnCore,
    private val clock: Clock,
    private val preferredCountry: suspend () -> String?,
    private val connectionMode: suspend () -> ConnectionMode,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Disconnected)

    /**
     * Guards every field below; the mode and country lookups also run while it is held.
     */
    private val mutex = Mutex()
    private var activeOutbounds: List<OutboundConfig> = emptyList()
    private var activeTag: String? = null
    private var nodeByTag: Map<String, String> = emptyMap()
    private var lastSwitchAtMillis: Long = 0L
    private var liveCountryRequest: CountryRequest? = null
    // When the current active outbound became active.
    private var activeSinceMillis: Long = clock.nowMillis()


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

}
