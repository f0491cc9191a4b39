package xyz.obnorel.client.location

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import xyz.obnorel.client.api.GeoResponse
import xyz.obnorel.client.settings.SettingsRepository

/**
 * Resolves and remembers where the user is.
 *
 * The last place is persisted and restored rather than rediscovered.
 */
class ClientLocation(
    private val fetch: suspend () -> GeoResponse,
    private val settings: SettingsRepository,
) {
    private val _place = MutableStateFlow<UserPlace?>(null)
    val place: StateFlow<UserPlace?> = _place.asStateFlow()

    /** Show the last place immediately, before the first discovery returns. */
    suspend fun restore() {
        // This only fills an empty flow, so a place that refresh already set is never overwritten,
        // also while the stored place is being read.
        _place.compareAndSet(null, settings.userPlace())
    }

    /**
     * Discover the place and persist it — but only while the tunnel is down. Returns whether the
     * remembered place changed.
     */
    suspend fun refresh(tunnelUp: Boolean): Boolean {
        // Nothing is fetched while the tunnel is up.
        if (tunnelUp) return false
        // A fetch that throws is treated like no answer, and the remembered place stays.
        val discovered = runCatching { fetch() }.getOrNull() ?: return false
        val place = acceptedPlace(discovered) ?: return false

        // Already remembered — the same place again is not an update.
        if (place == _place.value) return false

        _place.value = place
        // A failed save is ignored. The in-memory place is already updated and true is still
        // returned.
        runCatching { settings.setUserPlace(place) }
        return true
    }
}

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
