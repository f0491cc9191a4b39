/*
 * Holds routing settings decoded with kotlinx.serialization; any absent key defaults to profile
 * "none" or an empty direct or tunnel domain list.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutingDto(
    val profile: String = "none",
    @SerialName("direct_domains") val directDomains: List<String> = emptyList(),
    @SerialName("tunnel_domains") val tunnelDomains: List<String> = emptyList(),
)
