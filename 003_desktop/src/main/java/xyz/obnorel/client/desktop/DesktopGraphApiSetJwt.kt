package xyz.obnorel.client.desktop

internal class DesktopGraphApiSetJwt(private val graph: DesktopGraph) {
    suspend operator fun invoke(jwt: String) {
        graph.session.setJwt(jwt)
    }
}
