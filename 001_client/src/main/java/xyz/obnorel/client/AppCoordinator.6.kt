package xyz.obnorel.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.TunnelUnreachableException
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.ConfigSource
import xyz.obnorel.client.diag.DiagEvent
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.diag.TrafficCapture
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.state.AppEvent

// Brings up the tunnel, trying the node's other outbounds in turn when a transport is unreachable.
class AppCoordinator(
    private val core: VpnCore,
    private val diag: DiagnosticsBuffer,
    /** Epoch-ms clock. */
    private val clock: Clock = Clock.System,
    /** Reads the traffic-capture conditions ([TrafficCapture]). */
    private val trafficCapture: () -> TrafficCapture = { TrafficCapture() },
) {
    private val _configOrigin = MutableStateFlow<ConfigOrigin?>(null)

    private lateinit var activeOutbounds: List<OutboundConfig>
    private var activeTag: String? = null

    /** Transport tag → its node's `id`. */
    private var nodeByTag: Map<String, String> = emptyMap()

    /** `id` of the node the tunnel was last raised for. */
    private var activeNodeId: String? = null

    private var lastActiveMbps: Double = 0.0
    private var activeRouting: RuRouting = RuRouting()
    private var activeSinceMillis: Long = 0L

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
        val loweringNode = nodeIdForTag(first.tag, tagToNode)
        val transports = outbounds
            .filter { nodeIdForTag(it.tag, tagToNode) == loweringNode }
            .take(3)
        for (order in transports) {
            // Put this transport first, since raiseTunnel takes the first tag as active, and keep
            // every other outbound behind it; === compares identity, so equal-valued configs are
            // not dropped.
            val ordered = if (order === first) outbounds else listOf(order) + outbounds.filter { it !== order }
            try {
                raiseTunnel(ordered, nodeId, tagToNode, routing)
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: TunnelUnreachableException) {
                // Dead transport, same node → try the next one; once all are exhausted,
                // return false so the caller can fall back.
                diag.record(DiagEvent.TransportUnreachable(order.tag))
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
}
