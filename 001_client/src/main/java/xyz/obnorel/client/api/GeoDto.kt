package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Geo location: country code, country and city names, and coordinates.
 * Country and city default to empty strings when absent.
 */
@Serializable
data class GeoDto(
    @SerialName("country_code") val countryCode: String,
    val country: String = "",
    val city: String = "",
    val lat: Double,
    val lon: Double,
)
