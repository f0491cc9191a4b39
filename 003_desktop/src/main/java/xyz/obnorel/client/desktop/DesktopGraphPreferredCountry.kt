/*
 * Supplies the preferred country from the graph's settings, or null when none is stored.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphPreferredCountry(private val graph: DesktopGraph) : suspend () -> String? {
    override suspend operator fun invoke(): String? = graph.settings.preferredCountry()
}
