/*
 * Decodes the device-list JSON reply; absent keys fall back to an empty list and zero counts.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicesResponse(
    val devices: List<DeviceDto> = emptyList(),
    @SerialName("device_limit")
    val deviceLimit: Int = 0,
    @SerialName("slots_free")
    val slotsFree: Int = 0,
)
