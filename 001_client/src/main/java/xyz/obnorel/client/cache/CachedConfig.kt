package xyz.obnorel.client.cache

import kotlinx.serialization.Serializable
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting

/**
 * A user’s exit configuration as stored locally.
 */
@Serializable
data class CachedConfig(
    val nodeId: String,
    /** One entry per transport offered; at least one is required. */
    val outbounds: List<OutboundConfig>,
    val expiresAtMillis: Long,
    val storedAtMillis: Long,
    /** Node name per outbound tag. Empty when the stored data lacks it. */
    val nodeByTag: Map<String, String> = emptyMap(),
    /** Routing rules; the default routing when the stored data lacks it. */
    val routing: RuRouting = RuRouting(),
) {
    /**
     * Also runs when stored data is decoded, so a blank nodeId or empty outbounds throws
     * IllegalArgumentException instead of yielding an unusable config.
     */
    init {
        require(nodeId.isNotBlank()) { "nodeId must not be blank" }
        require(outbounds.isNotEmpty()) { "cached config must carry at least one transport" }
    }

    /**
     * Inclusive bound: at exactly expiresAtMillis the config already counts as expired.
     */
    fun isExpired(nowMillis: Long): Boolean = nowMillis >= expiresAtMillis
}
