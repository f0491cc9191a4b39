/*
 * Holds receive and send throughput in bytes per second. The total is their sum, recomputed on
 * each read: 300 + 200 gives 500.
 */
package xyz.obnorel.client.platform

data class TrafficRate(
    val receivedBytesPerSecond: Double,
    val sentBytesPerSecond: Double,
) {
    val totalBytesPerSecond: Double get() = receivedBytesPerSecond + sentBytesPerSecond
}
