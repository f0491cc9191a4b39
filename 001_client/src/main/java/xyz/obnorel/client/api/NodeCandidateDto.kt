/*
 * Serializable node candidate record; the JSON key node_id binds to nodeId, and the other keys
 * match the property names.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodeCandidateDto(
    @SerialName("node_id") val nodeId: String,
    val country: String,
    val flag: String,
    val score: Double,
)
