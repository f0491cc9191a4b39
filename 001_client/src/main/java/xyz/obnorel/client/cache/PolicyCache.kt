/*
 * Keeps one CachedSessionPolicy as JSON in SecureStore under a fixed key, the same way as
 * ConfigCache but without a clear method. Each save replaces the earlier value.
 */
package xyz.obnorel.client.cache

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import xyz.obnorel.client.platform.SecureStore

class PolicyCache(
    private val store: SecureStore,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun save(policy: CachedSessionPolicy) {
        store.put(KEY, json.encodeToString(CachedSessionPolicy.serializer(), policy))
    }

    suspend fun load(): CachedSessionPolicy? {
        val raw = store.get(KEY) ?: return null
        // Data that cannot be decoded gives null, just as if nothing had been saved.
        return try {
            json.decodeFromString(CachedSessionPolicy.serializer(), raw)
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private companion object {
        /**
         * This key differs from ConfigCache's key, so both caches can share one store without
         * overwriting each other.
         */
        const val KEY = "cache.session_policy"
    }
}
