/*
 * Keeps one CachedConfig as JSON in SecureStore under a fixed key. save overwrites any earlier
 * value, load decodes it back, and clear deletes it.
 */
package xyz.obnorel.client.cache

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.platform.SecureStore

private const val KEY_CONFIG = "cache.config"

class ConfigCache(
    private val store: SecureStore,
    private val clock: Clock,
) {
    /**
     * Ignoring unknown keys lets stored JSON that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun save(config: CachedConfig) {
        store.put(KEY_CONFIG, json.encodeToString(CachedConfig.serializer(), config))
    }

    suspend fun load(): CachedConfig? {
        val raw = store.get(KEY_CONFIG) ?: return null
        // Corrupt or mismatched stored text gives null instead of throwing, so callers treat it
        // like an empty cache.
        return try {
            json.decodeFromString(CachedConfig.serializer(), raw)
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    suspend fun clear() {
        store.remove(KEY_CONFIG)
    }
}
