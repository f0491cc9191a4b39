/*
 * Holds subscription status decoded from JSON; active must be present, while plan and expires_at
 * may be absent or null.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val active: Boolean,
    val plan: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
