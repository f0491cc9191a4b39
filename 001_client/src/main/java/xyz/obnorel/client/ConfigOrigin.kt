package xyz.obnorel.client

/**
 * Where the adopted outbounds came from.
 */
public sealed class ConfigOrigin {
    /** Fetched fresh from the server. */
    data object Server : ConfigOrigin()

    /** Served from the cache after the server request failed. */
    data class Cache(
        val storedAtMillis: Long,
        val expiresAtMillis: Long,
        val serverFailure: String,
    ) : ConfigOrigin()
}
