/*
 * Serializable country record; when decoding, a missing mbps becomes null and a missing role
 * becomes "standard".
 */
package xyz.obnorel.client.api

import kotlinx.serialization.Serializable

@Serializable
data class CountryDto(
    val country: String,
    val flag: String,
    val mbps: Double? = null,
    val role: String = "standard"
)
