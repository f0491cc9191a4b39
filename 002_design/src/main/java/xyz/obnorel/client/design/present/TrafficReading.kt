package xyz.obnorel.client.design.present

/**
 * One traffic snapshot. Speeds are bytes per second derived from two counter
 * reads; the session total is the bytes moved since the first read.
 */
data class TrafficReading(
    val downBytesPerSecond: Double,
    val upBytesPerSecond: Double,
    val sessionBytes: Long,
)
