/*
 * Stores a newly received JWT in the graph's session whenever it is invoked.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphApiSetJwt(private val graph: DesktopGraph) : suspend (String) -> Unit {
    override suspend operator fun invoke(jwt: String) {
        graph.session.setJwt(jwt)
    }
}
