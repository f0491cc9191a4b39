/*
 * Tuning values for switching between nodes; warmupMillis defaults to the shared
 * PROBE_WARMUP_MILLIS constant.
 */
package xyz.obnorel.client.selection

import xyz.obnorel.client.PROBE_WARMUP_MILLIS

/**
 * When omitted, confirmIntervalMillis is zero and crossNodeMinGainRatio is 1.25.
 */
data class SwitchPolicyConfig(
    val minGainRatio: Double,
    val idleMinGainRatio: Double,
    val confirmSamples: Int,
    val cooldownMillis: Long,
    val activeTrafficBytesPerSecond: Long,
    val confirmIntervalMillis: Long = 0,
    val warmupMillis: Long = PROBE_WARMUP_MILLIS,
    /** Минимальный коэффициент выигрыша для перехода между разными нодами. */
    val crossNodeMinGainRatio: Double = 1.25
)
