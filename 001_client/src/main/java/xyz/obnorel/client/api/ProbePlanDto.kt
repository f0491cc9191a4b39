package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A download-probe plan: one [payloadBytes] workload, [candidates] transports, a shared
 * [warmupBytes] amount (0 when absent), one global [timeoutSeconds] and an [intervalSeconds] spacing.
 */
@Serializable
data class ProbePlanDto(
    val candidates: Int,
    @SerialName("payload_bytes") val payloadBytes: Long,
    @SerialName("warmup_bytes") val warmupBytes: Long = 0L,
    @SerialName("timeout_seconds") val timeoutSeconds: Double,
    @SerialName("interval_seconds") val intervalSeconds: Long,
)
