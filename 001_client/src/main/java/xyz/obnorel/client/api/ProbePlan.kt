/*
 * Plain data class, not marked serializable, grouping four Long settings and an Int candidates
 * count.
 */
package xyz.obnorel.client.api

data class ProbePlan(
    val payloadBytes: Long,
    val warmupBytes: Long,
    val timeoutMillis: Long,
    val intervalMillis: Long,
    val candidates: Int,
)
