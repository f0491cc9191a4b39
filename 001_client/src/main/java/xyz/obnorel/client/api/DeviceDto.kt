package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device registered to the account. */
@Serializable
data class DeviceDto(
    @SerialName("device_id") val deviceId: Long,
    val platform: String,
    @SerialName("install_hint") val installHint: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
