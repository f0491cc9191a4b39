package xyz.obnorel.client.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// A tagged outbound whose `config` is kept as the raw JSON object.
@Serializable
data class OutboundConfig(
    val tag: String,
    val config: JsonObject,
)
