package xyz.obnorel.client.health

/** A foreign VPN adapter detected running alongside our own tunnel. */
data class ForeignVpn(val displayName: String)

/**
 * Returns the first adapter that has addresses, is not our own (its display name
 * doesn't contain [ourAdapterDescription]) and whose display name contains a known
 * VPN marker.
 */
fun detectForeignVpn(adapters: List<NetworkAdapter>, ourAdapterDescription: String): ForeignVpn? {
    // The sequence is lazy, so adapters after the first match are never examined; list order
    // decides which one is reported.
    val hit = adapters
        .asSequence()
        .filter { it.addresses.isNotEmpty() }
        .filterNot { it.displayName.contains(ourAdapterDescription, ignoreCase = true) }
        .firstOrNull { adapter ->
            val hay = adapter.displayName.lowercase()
            // Markers are all lowercase, so lowercasing the name makes this match
            // case-insensitive.
            MARKERS.any { it in hay }
        }
    return hit?.let { ForeignVpn(it.displayName) }
}

private val MARKERS = listOf(
    "wireguard", "openvpn", "tap-windows", "tap-win32", "nordlynx", "proton",
    "expressvpn", "surfshark", "cloudflare warp", "1.1.1.1", "amneziawg",
    "hiddify", "outline", "zerotier", "tailscale",
    // enterprise / corporate SSL-VPN clients
    "cisco anyconnect", "fortinet", "checkpoint", "sonicwall", "pangp", "juniper",
    // legacy tunnel protocols
    "sstp", "l2tp", "pptp"
)
