/*
 * Supplies a TrafficMonitor whose rate always returns null, so callers never get a reading.
 */
package xyz.obnorel.client

import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.platform.TrafficRate

/** No traffic reading: a null rate counts as no traffic. */
object DefaultTrafficMonitor : TrafficMonitor {
    override suspend fun rate(): TrafficRate? = null
}
