/*
 * Immutable silence-tracking progress, which observeTraffic and afterCheck return as updated
 * copies.
 */
package xyz.obnorel.client.health

data class SilenceState(
    val silentSinceMillis: Long? = null,
    val lastCheckMillis: Long? = null,
    val failedChecks: Int = 0,
)
