/*
 * Tuning defaults: 90 s of silence before checking, 5 min between rechecks, 256 bytes/s as quiet,
 * 2 failures.
 */
package xyz.obnorel.client.health

data class SilenceConfig(
    val silenceBeforeCheckMillis: Long = 90_000,
    val recheckIntervalMillis: Long = 300_000,
    val quietBytesPerSecond: Double = 256.0,
    val failuresBeforeDrop: Int = 2
)
