/*
 * Holds switching thresholds decoded from snake_case JSON keys; the last three fields take their
 * defaults when those keys are absent from the input.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are 65,536 bytes per second, a zero cross-node gain ratio and a zero confirm interval.
 */
@Serializable
data class SwitchPolicyDto(
    @SerialName("min_gain_ratio") val minGainRatio: Double,
    @SerialName("idle_min_gain_ratio") val idleMinGainRatio: Double,
    @SerialName("confirm_samples") val confirmSamples: Int,
    @SerialName("cooldown_seconds") val cooldownSeconds: Long,
    @SerialName("active_traffic_bytes_per_second") val activeTrafficBytesPerSecond: Long = 65_536L,
    @SerialName("cross_node_min_gain_ratio") val crossNodeMinGainRatio: Double = 0.0,
    @SerialName("confirm_interval_seconds") val confirmIntervalSeconds: Long = 0,
)
