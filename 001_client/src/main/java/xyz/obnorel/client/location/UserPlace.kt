package xyz.obnorel.client.location

/**
 * Where the user actually is, as opposed to where they exit.
 */
data class UserPlace(
    val countryCode: String,
    val country: String,
    val city: String,
    val lat: Double,
    val lon: Double,
)
