/*
 * Deserializes a link reply in which ok is required, while merged and merged_account_name default
 * to false and null.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkResponse(
    val ok: Boolean,
    val merged: Boolean = false,
    @SerialName("merged_account_name") val mergedAccountName: String? = null,
)
