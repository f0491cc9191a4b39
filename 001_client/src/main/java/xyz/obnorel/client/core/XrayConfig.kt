package xyz.obnorel.client.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the Xray core configuration for the supported modes: a local-proxy
 * tunnel (HTTP+SOCKS inbounds) and a system TUN tunnel (a TUN inbound), both
 * routed through a chosen tunnel endpoint.
 *
 * Pure JSON construction, no Android dependencies.
 */
object XrayConfig {
    const val SOCKS_INBOUND_TAG = "sysproxy-socks-in"
    const val HTTP_INBOUND_TAG = "sysproxy-http-in"
    const val TUN_INBOUND_TAG = "tun-in"
    const val DIRECT_OUTBOUND_TAG = "opendoor-direct"

    /** Tag of the alias outbound that mirrors the active endpoint when the API is on. */
    const val ACTIVE_OUTBOUND_TAG = "active"
    const val API_INBOUND_TAG = "api-in"
    const val API_OUTBOUND_TAG = "api"
    const val DNS_OUTBOUND_TAG = "opendoor-dns"
    const val BLOCK_OUTBOUND_TAG = "opendoor-block"

    /** Inbound tags a tunnel entry's traffic arrives on. */
    fun entryTags(entry: TunnelEntry): List<String> = when (entry) {
        is TunnelEntry.LocalProxy -> listOf(HTTP_INBOUND_TAG, SOCKS_INBOUND_TAG)
        is TunnelEntry.NamedTun, is TunnelEntry.TunFd -> listOf(TUN_INBOUND_TAG)
    }

    /**
     * domainsExcluded applies only to TUN inbounds. The LocalProxy inbounds ignore it.
     */
    private fun entryInbounds(
        entry: TunnelEntry,
        domainsExcluded: List<String> = emptyList(),
    ): List<JsonObject> = when (entry) {
        is TunnelEntry.LocalProxy -> listOf(
            buildJsonObject {
                put("tag", HTTP_INBOUND_TAG)
                put("protocol", "http")
                put("listen", "127.0.0.1")
                put("port", entry.httpPort)
                putJsonObject("settings") { }
            },
            socksInbound(tag = SOCKS_INBOUND_TAG, port = entry.socksPort),
        )
        is TunnelEntry.NamedTun -> listOf(
            tunInbound(entry.name, entry.mtu, entry.description, domainsExcluded),
        )
        // Pre-opened descriptor: the fd itself is handed to Xray via the
        // xray.tun.fd env entry (see tunnelConfig).
        is TunnelEntry.TunFd -> listOf(
            tunInbound(entry.name, entry.mtu, description = null, domainsExcluded = domainsExcluded),
        )
    }

    /** A loopback dokodemo-door inbound for the core's gRPC command API. */
    fun apiInbound(port: Int): JsonObject = buildJsonObject {
        put("tag", API_INBOUND_TAG)
        put("protocol", "dokodemo-door")
        put("listen", "127.0.0.1")
        put("port", port)
        putJsonObject("settings") {
            put("address", "127.0.0.1")
        }
    }

    private fun tunInbound(
        name: String,
        mtu: Int,
        description: String?,
        domainsExcluded: List<String> = emptyList(),
    ): JsonObject =
        buildJsonObject {
            put("tag", TUN_INBOUND_TAG)
            put("port", 0)
            put("protocol", "tun")
            putJsonObject("settings") {
                put("name", name)
                // desc is omitted for the TunFd entry, which passes null.
                if (description != null) put("desc", description)
                put("mtu", mtu)
            }
            // Sniff HTTP/TLS/QUIC so domain rules can match; names listed in
            // domainsExcluded are never sniffed.
            putJsonObject("sniffing") {
                put("enabled", true)
                putJsonArray("destOverride") {
                    add("http")
                    add("tls")
                    add("quic")
                }
                // The key is left out when there are no names, not written as an empty array.
                if (domainsExcluded.isNotEmpty()) {
                    putJsonArray("domainsExcluded") { domainsExcluded.forEach { add(it) } }
                }
            }
        }

    /** Inbound tag of the loopback SOCKS probe for [outboundTag]. */
    fun probeInboundTag(outboundTag: String) = "probe-in-$outboundTag"

    /** DoH resolvers used by the core's DNS module, in this order. */
    val DNS_SERVERS = listOf(
        "https://8.8.8.8/dns-query",
        "https://9.9.9.9/dns-query",
        "https://1.1.1.1/dns-query",
    )

    /** Plain resolver (port 53) queried for the direct domains of the routing section. */
    const val RU_DIRECT_DNS = "77.88.8.8"

    /** Private, loopback, link-local and multicast ranges, kept direct from the TUN. */
    val PRIVATE_RANGES = listOf(
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "224.0.0.0/4",
        "255.255.255.255/32",
        "::1/128",
        "fc00::/7",
        "fe80::/10",
    )

    /** Telegram's DC subnets, tunnelled in telegramOnly mode. */
    val TELEGRAM_RANGES = listOf(
        "91.108.4.0/22",
        "91.108.8.0/22",
        "91.108.12.0/22",
        "91.108.16.0/22",
        "91.108.20.0/22",
        "91.108.56.0/22",
        "149.154.160.0/20",
        "185.76.151.0/24",
    )

    /**
     * The `domain:` prefix makes each entry match the name and all its subdomains.
     */
    val TELEGRAM_DOMAINS = listOf(
        "domain:t.me",
        "domain:telegram.org",
        "domain:telegram.me",
        "domain:telesco.pe",
        "domain:cdn-telegram.org",
    )

    /** Addresses of the DoH resolvers, tunnelled alongside Telegram in telegramOnly mode. */
    val DOH_RANGES = listOf(
        "1.1.1.1/32",
        "9.9.9.9/32",
        "8.8.8.8/32",
    )

    /**
     * Inputs that keep tunnelled traffic from looping back into the tunnel:
     * the endpoints' node addresses (blocked from the TUN) and their TLS
     * camouflage names (excluded from sniffing).
     */
    data class LoopGuard(
        val nodeAddresses: List<String>,
        val camouflageNames: List<String>,
    )

    /**
     * The TLS camouflage hostnames (REALITY/TLS serverName) of one outbound's
     * stream settings; blank or non-string names are skipped.
     */
    private fun camouflageNamesOf(config: JsonObject): List<String> {
        // An outbound without streamSettings has no camouflage names.
        val stream = config["streamSettings"] as? JsonObject ?: return emptyList()
        // At most two names, REALITY first, then TLS. Duplicates across outbounds are removed in
        // loopGuardFor.
        return listOf("realitySettings", "tlsSettings").mapNotNull { key ->
            val settings = stream[key] as? JsonObject ?: return@mapNotNull null
            (settings["serverName"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * True when one of the [directDomains] rules (`domain:x`, `full:x`,
     * `keyword:x`, `regexp:x`, or a bare name treated as `domain:`) matches
     * [name]. An invalid regexp never matches.
     */
    internal fun coveredByDirect(name: String, directDomains: List<String>): Boolean =
        directDomains.any { rule ->
            val colon = rule.indexOf(':')
            // With no colon the whole rule is a `domain:` value. Otherwise the split is at the
            // first colon, so `regexp:a:b` gives the value `a:b`.
            val (kind, value) = if (colon < 0) "domain" to rule
                else rule.substring(0, colon) to rule.substring(colon + 1)
            // Unknown kinds fall through to the `domain:` suffix match.
            when (kind) {
                "regexp" -> try {
                    // The match is unanchored: `regexp:cdn` matches `a.cdn.example`.
                    Regex(value).containsMatchIn(name)
                } catch (_: Throwable) {
                    // A pattern that fails to compile counts as no match, so the remaining rules
                    // are still tried.
                    false
                }
                "keyword" -> name.contains(value, ignoreCase = true)
                "full" -> name.equals(value, ignoreCase = true)
                else -> name.equals(value, ignoreCase = true) ||
                    name.endsWith(".$value", ignoreCase = true)
            }
        }

    /**
     * The loop guard for one set of outbounds. Camouflage names already
     * covered by the direct domains of [routing] are left out.
     */
    fun loopGuardFor(outbounds: List<OutboundConfig>, routing: RuRouting): LoopGuard =
        LoopGuard(
            nodeAddresses = scanNodeAddresses(outbounds).addresses,
            camouflageNames = outbounds.flatMap { camouflageNamesOf(it.config) }
                .distinct()
                .filterNot { coveredByDirect(it, routing.directDomains) },
        )

    /**
     * @param entries all active tunnel entries (split-proxied apps and/or TUN)
     * @param outbounds every available endpoint, each with its generated
     *   xray outbound config
     * @param activeTag the endpoint that carries the default traffic
     * @param probePorts loopback SOCKS port per outbound tag; each probe
     *   inbound routes only to its own outbound
     * @param logLevel core log verbosity (`log.loglevel`); null omits the
     *   log block
     * @param telegramOnly tunnel only Telegram, everything else goes direct
     * @param routing section routing (empty = plain tunnel)
     * @param directInterface the physical interface to bind direct and
     *   endpoint sockets to while tunnelled
     * @param directRouteAvailable whether [directInterface] is usable; when
     *   tunnelled without it, section routing is disabled
     * @param apiPort loopback port for the Xray gRPC command API; when set,
     *   an alias outbound tagged [ACTIVE_OUTBOUND_TAG] carries the default traffic
     */
    fun tunnelConfig(
        entries: List<TunnelEntry>,
        outbounds: List<OutboundConfig>,
        activeTag: String,
        probePorts: Map<String, Int> = emptyMap(),
        logLevel: String? = "warning",
        telegramOnly: Boolean = false,
        routing: RuRouting = RuRouting(),
        directInterface: String? = null,
        directRouteAvailable: Boolean = true,
        apiPort: Int? = null,
    ): JsonObject {
        // Any non-LocalProxy entry means a TUN is up, so core sockets could loop back into it.
        val tunnelled = entries.any { it !is TunnelEntry.LocalProxy }
        // Direct traffic needs a usable physical interface while tunnelled.
        val directWorks = !tunnelled || directInterface != null && directRouteAvailable
        // Section routing needs a working direct path. When routing is off, callers pass an empty
        // RuRouting, so no section rules or direct resolver are emitted.
        val routingActive = !telegramOnly && !routing.isEmpty && directWorks
        // With routing off, the empty RuRouting filters nothing, so every camouflage name is
        // excluded from sniffing. Without a TUN the guard is null: no exclusions and no
        // node-address block.
        val guard = if (tunnelled) loopGuardFor(outbounds, if (routingActive) routing else RuRouting()) else null
        val camouflage = guard?.camouflageNames ?: emptyList()
        // Only the first TunFd entry's descriptor reaches the env block.
        val fd = entries.filterIsInstance<TunnelEntry.TunFd>().firstOrNull()

        return buildJsonObject {
            if (fd != null) putJsonObject("env") { put("xray.tun.fd", fd.fd.toString()) }
            if (logLevel != null) {
                putJsonObject("log") {
                    put("loglevel", logLevel)
                    // With access set to "none", no per-connection or per-domain access log is
                    // written.
                    put("access", "none") // never log connections/domains
                }
            }
            if (apiPort != null) {
                putJsonObject("api") {
                    // This tag must equal the outboundTag of the API rule in routingRules.
                    put("tag", API_OUTBOUND_TAG)
                    putJsonArray("services") { add("HandlerService") }
                }
            }
            putJsonArray("inbounds") {
                // The API inbound is listed first, ahead of the entry and probe inbounds.
                if (apiPort != null) add(apiInbound(apiPort))
                entries.forEach { entry ->
                    entryInbounds(entry, camouflage).forEach { add(it) }
                }
                // Probe inbounds are created only for outbounds that have a port in probePorts.
                // Keys matching no outbound are ignored.
                outbounds.forEach { outbound ->
                    probePorts[outbound.tag]?.let { port ->
                        add(socksInbound(tag = probeInboundTag(outbound.tag), port = port))
                    }
                }
            }
            putJsonArray("outbounds") {
                // While tunnelled, outbound sockets are bound to the physical
                // interface so they cannot loop back into the TUN.
                val bind = directInterface?.takeIf { tunnelled }
                if (apiPort != null) {
                    // Throws NoSuchElementException when the API is on and no outbound has
                    // activeTag.
                    val active = outbounds
                        .first { it.tag == activeTag }
                    // The alias goes ahead of the real outbounds and gets the same interface
                    // binding.
                    add(activeAlias(active.config, bind))
                }
                outbounds.forEach { add(if (bind != null) bindToInterface(it.config, bind) else it.config) }
                // The direct outbound is emitted only when some rule can target it: private ranges
                // under a TUN, the telegramOnly default, or section direct domains.
                if (tunnelled || telegramOnly || routingActive) {
                    add(directOutbound(bind, resolveWithCore = routingActive))
                }
                if (tunnelled) {
                    add(dnsOutbound())
                    // Block is omitted in telegramOnly, matching routingRules, which only targets
                    // BLOCK_OUTBOUND_TAG when telegramOnly is false.
                    if (!telegramOnly) add(blockOutbound())
                }
            }
            // A separate resolver is needed only when section routing is active and has direct
            // domains.
            val directResolver = routingActive && routing.directDomains.isNotEmpty()
            if (tunnelled || directResolver) {
                putJsonObject("dns") {
                    putJsonArray("servers") {
                        // The direct domains resolve through RU_DIRECT_DNS
                        // only (skipFallback), everything else through DoH.
                        if (directResolver) {
                            add(buildJsonObject {
                                put("address", RU_DIRECT_DNS)
                                put("port", 53)
                                putJsonArray("domains") {
                                    routing.directDomains.forEach { add(it) }
                                }
                                // skipFallback keeps other domains off RU_DIRECT_DNS. The domains
                                // list still sends the direct domains there first.
                                put("skipFallback", true)
                            })
                        }
                        DNS_SERVERS.forEach { add(it) }
                    }
                    put("queryStrategy", "UseIPv4")
                }
            }
            putJsonObject("routing") {
                putJsonArray("rules") {
                    routingRules(
                        entries, outbounds, activeTag, probePorts,
                        tunnelled, telegramOnly, if (routingActive) routing else RuRouting(),
                        apiPort, guard?.nodeAddresses ?: emptyList(),
                    ).forEach { add(it) }
                }
            }
        }
    }

    /**
     * Routing rules in core evaluation order.
     *
     * @param nodeAddresses endpoint node addresses blocked from the TUN;
     *   empty disables that rule.
     */
    fun routingRules(
        entries: List<TunnelEntry>,
        outbounds: List<OutboundConfig>,
        activeTag: String,
        probePorts: Map<String, Int>,
        tunnelled: Boolean,
        telegramOnly: Boolean,
        routing: RuRouting = RuRouting(),
        apiPort: Int? = null,
        nodeAddresses: List<String> = emptyList(),
    ): List<JsonObject> = buildList {
        // With the API on, default traffic goes through the alias outbound.
        val active = if (apiPort != null) ACTIVE_OUTBOUND_TAG else activeTag
        // The API rule comes first so command traffic is never caught by the entry rules below.
        if (apiPort != null) add(rule(listOf(API_INBOUND_TAG), API_OUTBOUND_TAG))
        // Each probe inbound reaches only its own outbound.
        outbounds.forEach { outbound ->
            if (probePorts[outbound.tag] != null) {
                add(rule(listOf(probeInboundTag(outbound.tag)), outbound.tag))
            }
        }
        // TUN traffic to the endpoints' own node addresses is dropped so it
        // can never loop back through the tunnel.
        if (tunnelled && !telegramOnly && nodeAddresses.isNotEmpty()) {
            // This sits before the private-range rule, so a node address inside a private range is
            // still dropped, not sent direct.
            add(rule(listOf(TUN_INBOUND_TAG), BLOCK_OUTBOUND_TAG, ip = nodeAddresses))
        }
        if (tunnelled) {
            // DNS by destination port goes to the core's DNS module.
            add(rule(listOf(TUN_INBOUND_TAG), DNS_OUTBOUND_TAG, port = "53"))
            add(rule(listOf(TUN_INBOUND_TAG), DIRECT_OUTBOUND_TAG, ip = PRIVATE_RANGES))
        }
        val tunTags = entries.flatMap(::entryTags)
        if (tunnelled && !telegramOnly) {
            // QUIC to 443 is dropped before the section and default rules, for every entry
            // inbound.
            add(rule(tunTags, BLOCK_OUTBOUND_TAG, network = "udp", port = BLOCKED_UDP_PORTS))
        }
        // Section routes: tunnelled and direct domain lists.
        if (!telegramOnly && !routing.isEmpty) {
            if (routing.directDomains.isNotEmpty()) {
                // The section resolver itself is reached directly.
                add(rule(emptyList(), DIRECT_OUTBOUND_TAG, ip = listOf(RU_DIRECT_DNS)))
            }
            if (routing.tunnelDomains.isNotEmpty()) {
                // Tunnel domains are listed before direct domains, so a name in both lists is
                // tunnelled.
                add(rule(tunTags, active, network = "tcp,udp", domains = routing.tunnelDomains))
            }
            if (routing.directDomains.isNotEmpty()) {
                add(rule(tunTags, DIRECT_OUTBOUND_TAG, network = "tcp,udp", domains = routing.directDomains))
            }
        }
        // telegramOnly: tunnel only Telegram (by domain and by IP) and the
        // DoH resolver addresses.
        if (telegramOnly) {
            add(rule(tunTags, active, network = "tcp,udp", domains = TELEGRAM_DOMAINS))
            // IP rules catch Telegram clients that connect by address without a sniffable name.
            add(rule(tunTags, active, network = "tcp,udp", ip = TELEGRAM_RANGES + DOH_RANGES))
        }
        // Default: everything not caught above — direct in telegramOnly,
        // otherwise the active outbound.
        add(rule(tunTags, if (telegramOnly) DIRECT_OUTBOUND_TAG else active, network = "tcp,udp"))
    }

    /**
     * A copy of [config] tagged [ACTIVE_OUTBOUND_TAG], optionally bound to
     * [bindInterface] (see [bindToInterface]).
     */
    fun activeAlias(config: JsonObject, bindInterface: String? = null): JsonObject {
        val bound = if (bindInterface != null) bindToInterface(config, bindInterface) else config
        // Adding a "tag" entry replaces any existing tag, so the copy differs from the source only
        // in tag and binding.
        return JsonObject(bound + ("tag" to JsonPrimitive(ACTIVE_OUTBOUND_TAG)))
    }

    /** A copy with sockopt.interface set — used to bind direct/bypass
     *  outbounds to a specific physical interface so they can never loop
     *  back into the TUN. */
    fun bindToInterface(config: JsonObject, interfaceName: String): JsonObject {
        // A missing or non-object streamSettings or sockopt starts empty. Other existing keys are
        // kept. Example: `{"streamSettings":{"sockopt":{"mark":1}}}` with "wlan0" becomes
        // `{"streamSettings":{"sockopt":{"mark":1,"interface":"wlan0"}}}`.
        val stream = config["streamSettings"] as? JsonObject ?: JsonObject(emptyMap())
        val sockopt = stream["sockopt"] as? JsonObject ?: JsonObject(emptyMap())
        // An existing interface value is overwritten.
        val newSock = sockopt + ("interface" to JsonPrimitive(interfaceName))
        val newStream = stream + ("sockopt" to JsonObject(newSock))
        return JsonObject(config + ("streamSettings" to JsonObject(newStream)))
    }

    /** UDP port blackholed for tunnelled entries (QUIC), so clients fall back to TCP. */
    const val BLOCKED_UDP_PORTS = "443"

    fun blockOutbound(): JsonObject = buildJsonObject {
        put("tag", BLOCK_OUTBOUND_TAG)
        put("protocol", "blackhole")
        putJsonObject("settings") { putJsonObject("response") { put("type", "none") } }
    }

    /** Hands DNS traffic to the core's own DNS module. */
    fun dnsOutbound(): JsonObject = buildJsonObject {
        put("tag", DNS_OUTBOUND_TAG)
        put("protocol", "dns")
        putJsonObject("settings") { }
    }

    fun directOutbound(bindInterface: String? = null, resolveWithCore: Boolean = false): JsonObject = buildJsonObject {
        put("tag", DIRECT_OUTBOUND_TAG)
        put("protocol", "freedom")
        putJsonObject("settings") {
            // UseIPv4 makes the direct outbound resolve names through the core DNS, so direct
            // domains go via RU_DIRECT_DNS.
            if (resolveWithCore) put("domainStrategy", "UseIPv4")
        }
        if (bindInterface != null) {
            putJsonObject("streamSettings") {
                putJsonObject("sockopt") { put("interface", bindInterface) }
            }
        }
    }

    /** Loopback SOCKS inbound, used by the local proxy entry and by the
     *  per-outbound probes. */
    fun socksInbound(tag: String, port: Int): JsonObject = buildJsonObject {
        put("tag", tag)
        put("protocol", "socks")
        put("listen", "127.0.0.1")
        put("port", port)
        putJsonObject("settings") {
            put("udp", true)
            put("auth", "noauth")
        }
    }

    @Suppress("LongParameterList")
    fun rule(
        inboundTags: List<String>,
        outboundTag: String,
        network: String? = null,
        ip: List<String>? = null,
        port: String? = null,
        domains: List<String>? = null,
    ): JsonObject = buildJsonObject {
        put("type", "field")
        // An empty list omits inboundTag entirely, so the rule applies to traffic from any
        // inbound.
        if (inboundTags.isNotEmpty()) putJsonArray("inboundTag") { inboundTags.forEach { add(it) } }
        put("outboundTag", outboundTag)
        network?.let { put("network", it) }
        ip?.let { v -> putJsonArray("ip") { v.forEach { add(it) } } }
        domains?.let { v -> putJsonArray("domain") { v.forEach { add(it) } } }
        // Port is a string, so a single port ("53") or a list form can be passed.
        port?.let { put("port", it) }
    }
}
