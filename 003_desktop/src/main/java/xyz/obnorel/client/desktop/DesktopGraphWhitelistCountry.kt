/*
 * Returns the graph's whitelist country name, read afresh at each call.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphWhitelistCountry(private val graph: DesktopGraph) : suspend () -> String? {
    override suspend operator fun invoke(): String? = graph.whitelistCountryName
}
