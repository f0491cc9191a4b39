/*
 * Read-only view of a live traffic source: whether it is running, whether an adapter was seen, and
 * its latest rate.
 */
package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.platform.TrafficRate

interface LiveTraffic {
    fun running(): Boolean
    fun sawAdapter(): Boolean
    fun currentRate(maxAgeMillis: Long): TrafficRate?
}
