/*
 * Fetches the geolocation response from the graph's API on each call; nothing here catches, so any
 * failure reaches the caller.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.api.GeoResponse

internal class DesktopGraphLocationGeo(private val graph: DesktopGraph) : suspend () -> GeoResponse {
    override suspend operator fun invoke(): GeoResponse = graph.api.geo()
}
