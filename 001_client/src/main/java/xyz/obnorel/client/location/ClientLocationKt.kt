@file:JvmName("ClientLocationKt")

package xyz.obnorel.client.location

import xyz.obnorel.client.api.GeoResponse

/**
 * The single rule that decides whether a `/geo` answer describes the user or the node.
 *
 * An answer that is unavailable, came through the node, or has no country code says nothing about
 * the user, so it is thrown away rather than kept.
 */
fun acceptedPlace(response: GeoResponse): UserPlace? {
    if (!response.available || response.viaNode) return null
    val geo = response.geo ?: return null
    // isBlank also rejects a code that is only whitespace.
    if (geo.countryCode.isBlank()) return null
    // Uppercasing makes places that differ only in the code's case compare equal.
    return UserPlace(
        countryCode = geo.countryCode.uppercase(),
        country = geo.country,
        city = geo.city,
        lat = geo.lat,
        lon = geo.lon,
    )
}
