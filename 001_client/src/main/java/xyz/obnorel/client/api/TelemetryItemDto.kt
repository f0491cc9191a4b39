/*
 * Serializable record of one node's throughput reading; decoding it without an outcome field
 * yields ok.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class TelemetryItemDto(
    @SerialName("node_id") val nodeId: String,
    val mbps: Double,
    val outcome: String = "ok",
)
