package xyz.obnorel.client.core

import kotlinx.serialization.Serializable

// Routing profile plus the domains sent directly and through the tunnel.
@Serializable
data class RuRouting(
    val profile: RuRoutingProfile = RuRoutingProfile.NONE,
    val directDomains: List<String> = emptyList(),
    val tunnelDomains: List<String> = emptyList(),
) {
    /**
     * NONE counts as empty even when domains are listed; any other profile needs both lists empty.
     */
    val isEmpty: Boolean
        get() = profile == RuRoutingProfile.NONE ||
            (directDomains.isEmpty() && tunnelDomains.isEmpty())
}
