/*
 * Exposes the session's current JWT as a parameterless, nullable suspend function.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphApiJwt(private val graph: DesktopGraph) : suspend () -> String? {
    override suspend operator fun invoke(): String? = graph.session.jwt()
}
