package xyz.obnorel.client.desktop.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.TunnelEntry
import xyz.obnorel.client.core.XrayConfig

/**
 * Desktop-side **inbound plumbing** for the native core.
 *
 * The config builders live in [XrayConfig]; this object forwards to them and
 * adds what is specific to the desktop:
 *
 *  - **Routing/DNS constants** are aliases to [XrayConfig].
 *  - **HTTP+SOCKS inbounds**: the desktop core always gets a local HTTP+SOCKS
 *    pair, plus an optional TUN leg.
 *  - **Inbound tags**: the probe legs are addressed by inbound tag ([probeInboundTag]).
 */
object DesktopXrayConfig {

    // Routing / DNS constants, read from XrayConfig on every access.
    val DNS_SERVERS: List<String> get() = XrayConfig.DNS_SERVERS
    /**
     * Routing rules match inbounds by tag, so each of these tags must stay unique within one
     * config.
     */
    val PRIVATE_RANGES: List<String> get() = XrayConfig.PRIVATE_RANGES
    val TELEGRAM_RANGES: List<String> get() = XrayConfig.TELEGRAM_RANGES
    val TELEGRAM_DOMAINS: List<String> get() = XrayConfig.TELEGRAM_DOMAINS
    val DOH_RANGES: List<String> get() = XrayConfig.DOH_RANGES

    // Inbound and outbound tags.
    const val TUN_INBOUND_TAG = "tun-in"
    const val HTTP_INBOUND_TAG = "sysproxy-http-in"
    const val SOCKS_INBOUND_TAG = "sysproxy-socks-in"
    const val DIRECT_OUTBOUND_TAG = "opendoor-direct"
    const val DNS_OUTBOUND_TAG = "opendoor-dns"

    /**
     * Serves as both the lone inbound's tag and the rule's match in probeConfig. A probe config
     * holds only this inbound, so the fixed name cannot clash.
     */
    const val PROBE_ONLY_INBOUND_TAG = "probe-only-in"

    /** Inbound tag for a probe-only leg on the given outbound tag. */
    fun probeInboundTag(outboundTag: String): String =
        XrayConfig.probeInboundTag(outboundTag)

    /**
     * Full native core config, built by [XrayConfig.tunnelConfig].
     *
     * The desktop always has an HTTP+SOCKS pair ([httpPort]/[socksPort]); the
     * optional [tun] adds a TUN leg in front of it.
     */
    fun tunnelConfig(
        httpPort: Int,
        socksPort: Int,
        outbounds: List<OutboundConfig>,
        activeTag: String,
        probePorts: Map<String, Int> = emptyMap(),
        logLevel: String = "warning",
        tun: TunAdapter? = null,
        telegramOnly: Boolean = false,
        routing: RuRouting = RuRouting(),
        directInterface: String? = null,
        directRouteAvailable: Boolean = true,
        apiPort: Int? = null,
    ): JsonObject = XrayConfig.tunnelConfig(
        entries = listOfNotNull(
            tun?.let { TunnelEntry.NamedTun(it.name, it.mtu, "OpenDoor VPN") },
            TunnelEntry.LocalProxy(httpPort, socksPort),
        ),
        outbounds = outbounds,
        activeTag = activeTag,
        probePorts = probePorts,
        logLevel = logLevel,
        telegramOnly = telegramOnly,
        routing = routing,
        directInterface = directInterface,
        directRouteAvailable = directRouteAvailable,
        apiPort = apiPort,
    )

    /** Probe-only leg: a single SOCKS inbound on [port] into [outbound] (no tun, no user routing). */
    fun probeConfig(port: Int, outbound: OutboundConfig, logLevel: String = "warning"): JsonObject = buildJsonObject {
        putJsonObject("log") { put("loglevel", logLevel) }
        putJsonArray("inbounds") {
            // Only a SOCKS inbound is added. Unlike tunnelConfig, there is no HTTP pair and no TUN
            // leg.
            add(XrayConfig.socksInbound(PROBE_ONLY_INBOUND_TAG, port))
        }
        putJsonArray("outbounds") {
            // The probed outbound is the only one, so there is no direct or DNS outbound for
            // traffic to fall through to.
            add(outbound.config)
        }
        putJsonObject("routing") {
            putJsonArray("rules") {
                // A single rule sends everything from the probe inbound to outbound.tag. User
                // routing, Telegram and private-range rules are left out.
                add(XrayConfig.rule(listOf(PROBE_ONLY_INBOUND_TAG), outbound.tag, null))
            }
        }
    }
}
