package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backend UI flags for this client — today just the Renew button switch. */
@Serializable
data class UiFlagsDto(
    @SerialName("show_renew_button") val showRenewButton: Boolean,
)
