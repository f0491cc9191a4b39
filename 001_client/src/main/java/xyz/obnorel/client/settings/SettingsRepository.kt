package xyz.obnorel.client.settings

import xyz.obnorel.client.location.UserPlace
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.platform.SecureStore

/** Thin typed wrapper over [SecureStore]. */
class SettingsRepository(private val store: SecureStore) {

    /**
     * An unknown or renamed enum name falls back to SYSTEM instead of throwing, as valueOf would.
     */
    suspend fun language(): LanguagePreference =
        store.get(KEY_LANGUAGE)?.let { name ->
            LanguagePreference.entries.firstOrNull { it.name == name }
        } ?: LanguagePreference.SYSTEM

    suspend fun setLanguage(value: LanguagePreference) {
        store.put(KEY_LANGUAGE, value.name)
    }

    /**
     * Only the exact string "true" enables this. An absent key or any other value reads as false.
     */
    suspend fun killSwitchEnabled(): Boolean = store.get(KEY_KILL_SWITCH) == "true"

    suspend fun setKillSwitchEnabled(enabled: Boolean) {
        store.put(KEY_KILL_SWITCH, if (enabled) "true" else "false")
    }

    suspend fun autoConnectEnabled(): Boolean = store.get(KEY_AUTO_CONNECT) == "true"

    /** The saved user location; null when none is stored. */
    suspend fun userPlace(): UserPlace? =
        store.get(KEY_GEO_PLACE)?.let(::parseUserPlace)

    suspend fun setUserPlace(place: UserPlace) {
        store.put(KEY_GEO_PLACE, formatUserPlace(place))
    }

    /**
     * Network names the user trusts, stored as a single newline-joined string. Entries are trimmed
     * and empty ones dropped.
     */
    suspend fun trustedNetworks(): Set<String> =
        store.get(KEY_TRUSTED_NETWORKS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()

    /**
     * This trims entries and drops empty ones the same way the read does. For example, {" Home ",
     * ""} is stored as "Home" and reads back as {"Home"}.
     */
    suspend fun setTrustedNetworks(names: Set<String>) {
        store.put(KEY_TRUSTED_NETWORKS, names.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"))
    }

    /**
     * Whether [networkName] is trusted — case-insensitive so "homeWifi" matches "HomeWiFi". A null
     * name is never trusted.
     */
    fun isTrusted(networkName: String?, trusted: Set<String>): Boolean =
        networkName != null && trusted.any { it.equals(networkName, ignoreCase = true) }

    suspend fun setAutoConnectEnabled(enabled: Boolean) {
        store.put(KEY_AUTO_CONNECT, if (enabled) "true" else "false")
    }

    /** The API mirror that last worked; null when unset or blank. */
    suspend fun lastApiMirror(): String? = store.get(KEY_LAST_API_MIRROR)?.takeIf { it.isNotBlank() }

    suspend fun setLastApiMirror(address: String) {
        store.put(KEY_LAST_API_MIRROR, address)
    }

    /** The previous run's app version; null when unset or blank. */
    suspend fun lastRunVersion(): String? = store.get(KEY_LAST_RUN_VERSION)?.takeIf { it.isNotBlank() }

    suspend fun setLastRunVersion(version: String) {
        store.put(KEY_LAST_RUN_VERSION, version)
    }

    /**
     * A stored name matching no current mode falls back to AUTO, so renaming a constant quietly
     * resets users to it.
     */
    suspend fun connectionMode(): ConnectionMode =
        store.get(KEY_MODE)?.let { ConnectionMode.entries.firstOrNull { m -> m.name == it } }
            ?: ConnectionMode.AUTO

    suspend fun setConnectionMode(mode: ConnectionMode) {
        store.put(KEY_MODE, mode.name)
    }

    /**
     * Unlike the other flags, this defaults to on. Only an explicit "false" turns it off, so an
     * absent key or any other value reads as enabled.
     */
    suspend fun fullTunnelEnabled(): Boolean = store.get(KEY_FULL_TUNNEL) != "false"

    suspend fun setFullTunnelEnabled(enabled: Boolean) {
        store.put(KEY_FULL_TUNNEL, if (enabled) "true" else "false")
    }

    suspend fun preferredCountry(): String? = store.get(KEY_COUNTRY)?.takeIf { it != "" }

    /**
     * Null is stored as "", which preferredCountry maps back to null. Only the exact empty string
     * counts, so a whitespace-only value is still returned.
     */
    suspend fun setPreferredCountry(country: String?) {
        store.put(KEY_COUNTRY, country ?: "")
    }

    /** Whether the user has opened the News channel. */
    suspend fun channelVisited(): Boolean = store.get(KEY_CHANNEL_VISITED) == "true"

    suspend fun setChannelVisited(visited: Boolean) {
        store.put(KEY_CHANNEL_VISITED, if (visited) "true" else "false")
    }

    /** The whitelist-bypass relay country; null when unset or blank. */
    suspend fun whitelistCountry(): String? = store.get(KEY_WHITELIST_COUNTRY)?.takeIf { it.isNotBlank() }

    /**
     * Null is stored as "", and whitelistCountry reads any blank value back as null.
     */
    suspend fun setWhitelistCountry(country: String?) {
        store.put(KEY_WHITELIST_COUNTRY, country ?: "")
    }

    /** Last persisted window geometry; null when none is stored. */
    suspend fun windowBounds(): WindowBounds? =
        store.get(KEY_WINDOW_BOUNDS)?.let(::parseWindowBounds)

    suspend fun setWindowBounds(bounds: WindowBounds) {
        store.put(KEY_WINDOW_BOUNDS, formatWindowBounds(bounds))
    }

    /** Newest News post id already seen; 0 when unset or unparsable. */
    suspend fun newsLastSeenPostId(): Long = store.get(KEY_NEWS_LAST_SEEN_POST_ID)?.toLongOrNull() ?: 0

    suspend fun setNewsLastSeenPostId(postId: Long) {
        store.put(KEY_NEWS_LAST_SEEN_POST_ID, postId.toString())
    }

    /**
     * These strings are the persisted keys. Changing one leaves existing stored values
     * unreachable.
     */
    private companion object {
        const val KEY_LANGUAGE = "settings.language"
        const val KEY_KILL_SWITCH = "settings.kill_switch"
        const val KEY_AUTO_CONNECT = "settings.auto_connect"
        const val KEY_TRUSTED_NETWORKS = "settings.trusted_networks"
        const val KEY_GEO_PLACE = "geo.place"
        const val KEY_MODE = "settings.mode"
        const val KEY_FULL_TUNNEL = "settings.full_tunnel"
        const val KEY_COUNTRY = "settings.country"
        const val KEY_CHANNEL_VISITED = "news.channel_visited"
        const val KEY_WHITELIST_COUNTRY = "net.whitelist_country"
        const val KEY_LAST_API_MIRROR = "net.last_api_mirror"
        const val KEY_LAST_RUN_VERSION = "app.last_run_version"
        const val KEY_WINDOW_BOUNDS = "ui.window_bounds"
        const val KEY_NEWS_LAST_SEEN_POST_ID = "news.last_seen_post_id"
    }
}

/** Serializes [place] as `code|country|city|lat|lon`; a `|` inside a field becomes a space. */
fun formatUserPlace(place: UserPlace): String =
    listOf(place.countryCode, place.country, place.city, place.lat.toString(), place.lon.toString())
        .joinToString("|") { it.replace("|", " ") }

/** Parses the output of [formatUserPlace]; `null` for a malformed value or a blank country code. */
fun parseUserPlace(raw: String): UserPlace? {
    // Example: "NL|Netherlands|Amsterdam|52.37|4.89" has five parts. formatUserPlace turns '|'
    // inside a field into a space, so valid output always splits into exactly five.
    val parts = raw.split("|")
    if (parts.size != 5) return null
    // A coordinate that is not a number rejects the whole record, not just that field.
    val lat = parts[3].toDoubleOrNull() ?: return null
    val lon = parts[4].toDoubleOrNull() ?: return null
    if (parts[0].isBlank()) return null
    return UserPlace(parts[0], parts[1], parts[2], lat, lon)
}

/** Serializes [bounds] as `width,height,x,y`; a missing position is left empty. */
fun formatWindowBounds(bounds: WindowBounds): String =
    listOf(bounds.width, bounds.height, bounds.x ?: "", bounds.y ?: "").joinToString(",")

/** Parses the output of [formatWindowBounds]; `null` for a malformed value or a non-positive size. */
fun parseWindowBounds(raw: String): WindowBounds? {
    // Example: "1280,800,," gives width 1280 and height 800 with no position. "1280,800,10,20"
    // also restores x=10, y=20.
    val parts = raw.split(",")
    if (parts.size != 4) return null
    val width = parts[0].toIntOrNull() ?: return null
    val height = parts[1].toIntOrNull() ?: return null
    // A zero or negative size counts as corrupt, so the default size applies.
    if (width <= 0 || height <= 0) return null
    // Each coordinate is parsed on its own. An empty or non-numeric x or y becomes null while the
    // size is kept.
    return WindowBounds(width, height, parts[2].toIntOrNull(), parts[3].toIntOrNull())
}
