package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized reconnect policy: number of attempts and the backoff in seconds per attempt.
 */
@Serializable
data class ReconnectPolicyDto(
    val attempts: Int,
    @SerialName("backoff_seconds") val backoffSeconds: List<Long>,
)
