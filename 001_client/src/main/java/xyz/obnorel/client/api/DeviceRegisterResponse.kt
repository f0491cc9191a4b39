/*
 * Decodes the device-registration JSON reply; since no field has a default, any missing key makes
 * decoding fail.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterResponse(
    @SerialName("device_id")
    val deviceId: Long,
    val platform: String,
    @SerialName("device_token")
    val deviceToken: String,
    @SerialName("device_limit")
    val deviceLimit: Int,
)
