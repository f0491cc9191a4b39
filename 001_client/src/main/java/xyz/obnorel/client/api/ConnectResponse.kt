package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Connect response payload. `node_by_tag` and `routing` are optional
 * and fall back to an empty map and null when missing.
 */
@Serializable
data class ConnectResponse(
    @SerialName("node_id") val nodeId: String,
    val outbounds: List<JsonObject>,
    @SerialName("node_by_tag") val nodeByTag: Map<String, String> = emptyMap(),
    val routing: RoutingDto? = null,
    @SerialName("expires_at") val expiresAt: String,
)
