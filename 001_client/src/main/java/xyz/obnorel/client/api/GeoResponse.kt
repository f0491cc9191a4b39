package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Geo lookup response. All fields are optional: the flags default to false
 * and geo is null when no location is given.
 */
@Serializable
data class GeoResponse(
    val available: Boolean = false,
    @SerialName("via_node") val viaNode: Boolean = false,
    val geo: GeoDto? = null,
)
