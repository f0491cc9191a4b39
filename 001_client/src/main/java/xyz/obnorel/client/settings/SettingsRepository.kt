package xyz.obnorel.client.settings

import xyz.obnorel.client.location.UserPlace

/**
 * Persists user preferences and last-known state on top of a [StorageBackend].
 */
class SettingsRepository(private val storage: StorageBackend) {

    /** Auto kill switch (block internet outside the tunnel). Defaults to on. */
    fun isKillSwitchEnabled(): Boolean = storage.getBoolean(
        KEY_KILL_SWITCH,
        defaultValue = true,
    )

    fun setKillSwitchEnabled(enabled: Boolean) = storage.putBoolean(KEY_KILL_SWITCH, enabled)

    /** Auto-connect to the last chosen node on launch. Defaults to on. */
    fun isAutoConnectEnabled(): Boolean = storage.getBoolean(
        KEY_AUTO_CONNECT,
        defaultValue = true,
    )

    fun setAutoConnectEnabled(enabled: Boolean) = storage.putBoolean(KEY_AUTO_CONNECT, enabled)

    /**
     * Country the user pinned via country override (ISO 3166-1 alpha-2, e.g.
     * "NL"), or `null` when country override is off or the country is not known yet.
     */
    fun getBypassCountry(): String? {
        // A missing key means override is off and comes through here as null.
        val stored = storage.getString(KEY_COUNTRY)
        // An empty stored value is the "auto" marker: country override is on, country unknown.
        return if (stored == COUNTRY_AUTO) null else stored
    }

    /** Persists the country override state. A null [country] means country override is on
     *  but the exit country is not yet known; a non-null value records the country. */
    fun setBypassCountry(country: String?) = storage.putString(KEY_COUNTRY, country ?: COUNTRY_AUTO)

    /** Turns country override off. */
    fun clearBypassCountry() = storage.remove(KEY_COUNTRY)

    /** Forced full-tunnel mode. Off by default. */
    fun isFullTunnelForced(): Boolean = storage.getBoolean(KEY_FULL_TUNNEL)

    /** Persists the forced full-tunnel toggle. */
    fun setFullTunnelForced(forced: Boolean) = storage.putBoolean(KEY_FULL_TUNNEL, forced)

    /** The API mirror that last answered, or `null` if none was found yet. */
    fun getLastApiMirror(): String? = storage.getString(KEY_API_MIRROR)

    /** Remembers the mirror that answered. */
    fun setLastApiMirror(mirror: String) = storage.putString(KEY_API_MIRROR, mirror)

    /** Networks the user marked as trusted. Empty set when none. */
    fun getTrustedNetworks(): Set<String> =
        storage.getString(KEY_TRUSTED_NETWORKS)?.split(";")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()

    /** Adds [ssid] to the trusted-networks set (no-op when already present). */
    fun addTrustedNetwork(ssid: String) {
        // Set addition removes duplicates, so adding a stored SSID writes the same set back.
        val updated = getTrustedNetworks() + ssid
        // The ';' separator must match the split in getTrustedNetworks. Blank entries are dropped
        // there on read.
        storage.putString(KEY_TRUSTED_NETWORKS, updated.joinToString(";"))
    }

    /** Whether the start-of-support channel visit was already shown. */
    fun isChannelVisitShown(): Boolean = storage.getBoolean(KEY_CHANNEL_VISITED)

    /** Marks the start-of-support visit as shown — it won't appear again. */
    fun markChannelVisitShown() = storage.putBoolean(KEY_CHANNEL_VISITED, true)

    /** Highest post id already marked as "new" in the cards; 0 — nothing seen yet. */
    fun getNewsLastSeenPostId(): Long =
        storage.getString(KEY_NEWS_LAST_SEEN)?.toLongOrNull() ?: 0L

    /** Advances the "last seen post" id to [postId] (downward moves are ignored). */
    fun markNewsSeen(postId: Long) {
        // A stored value that is missing or not a number reads as 0, so any positive id is then
        // written. A lower or equal id leaves the marker as it is.
        if (postId > getNewsLastSeenPostId()) storage.putString(KEY_NEWS_LAST_SEEN, postId.toString())
    }

    /** The version the app last launched under, or `null` if none was recorded yet. */
    fun getLastRunVersion(): String? = storage.getString(KEY_LAST_RUN_VERSION)

    /** Records the running version for the next update check. */
    fun setLastRunVersion(version: String) = storage.putString(KEY_LAST_RUN_VERSION, version)

    /** The size and position of the desktop window, or `null` when the size is
     *  not saved (the default size is used). A corrupt value is treated as absent. */
    fun getWindowBounds(): WindowBounds? =
        storage.getString(KEY_WINDOW_BOUNDS)?.let(::parseWindowBounds)

    /** Remembers the window size and position for the next launch. */
    fun setWindowBounds(bounds: WindowBounds) =
        storage.putString(KEY_WINDOW_BOUNDS, formatWindowBounds(bounds))

    /** Clears the remembered window size and position (resets the default size). */
    fun clearWindowBounds() = storage.remove(KEY_WINDOW_BOUNDS)

    /** Interface language, [LanguagePreference.SYSTEM] by default — meaning the OS
     *  locale applies until the user picks one explicitly. */
    fun getLanguage(): LanguagePreference =
        LanguagePreference.entries.find { it.name == storage.getString(KEY_LANGUAGE) } ?: LanguagePreference.SYSTEM

    /** Persists the language choice. */
    fun setLanguage(language: LanguagePreference) = storage.putString(KEY_LANGUAGE, language.name)
}

/**
 * Storage keys. Renaming one leaves values saved under the old name unreadable, and the setting
 * falls back to its default.
 */
private const val KEY_LANGUAGE = "settings.language"
private const val KEY_KILL_SWITCH = "settings.kill_switch"
private const val KEY_AUTO_CONNECT = "settings.auto_connect"
private const val KEY_COUNTRY = "settings.country"
private const val KEY_FULL_TUNNEL = "settings.full_tunnel"
private const val KEY_MODE = "settings.mode"
private const val KEY_API_MIRROR = "net.last_api_mirror"
private const val KEY_TRUSTED_NETWORKS = "settings.trusted_networks"
private const val KEY_USER_PLACE = "geo.place"
private const val KEY_WHITELIST_COUNTRY = "net.whitelist_country"
private const val KEY_CHANNEL_VISITED = "news.channel_visited"
private const val KEY_WINDOW_BOUNDS = "ui.window_bounds"
private const val KEY_NEWS_LAST_SEEN = "news.last_seen_post_id"
private const val KEY_LAST_RUN_VERSION = "app.last_run_version"
/**
 * Stored instead of a country when override is on but the country is unknown. getBypassCountry
 * maps it back to null, so it must never equal a real country code.
 */
private const val COUNTRY_AUTO = ""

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
