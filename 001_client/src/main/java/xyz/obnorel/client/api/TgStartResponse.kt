/*
 * Decodes a start reply of two codes and a lifetime in seconds; every key is required.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TgStartResponse(
    val code: String,
    @SerialName("verify_code") val verifyCode: String,
    @SerialName("ttl_seconds") val ttlSeconds: Long,
)
