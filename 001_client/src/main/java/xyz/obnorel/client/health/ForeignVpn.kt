package xyz.obnorel.client.health

/** A foreign VPN adapter detected running alongside our own tunnel. */
data class ForeignVpn(val displayName: String)
