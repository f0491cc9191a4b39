package xyz.obnorel.client.desktop

internal class DesktopGraphDownloadJwt(private val graph: DesktopGraph) {
    suspend operator fun invoke(): String? = graph.session.jwt()
}
