package xyz.obnorel.client.desktop.service

/**
 * How long to keep retrying a failed connect and how often to retry, per failure kind.
 */
data class PipePatience(
    val busyMillis: Long = 3_000,
    val absentMillis: Long = 1_000,
    val busyStepMillis: Long = 500,
    val absentStepMillis: Long = 250,
)
