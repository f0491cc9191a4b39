package xyz.obnorel.client.api

import kotlinx.serialization.Serializable

/**
 * The mirror list.
 */
@Serializable
data class MirrorsDto(
    val api: List<String> = emptyList(),
)
