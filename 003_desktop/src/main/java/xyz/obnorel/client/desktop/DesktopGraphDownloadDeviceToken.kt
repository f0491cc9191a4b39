/*
 * Supplies the session's device token to the download component on each call.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphDownloadDeviceToken(private val graph: DesktopGraph) : suspend () -> String? {
    override suspend operator fun invoke(): String? = graph.session.deviceToken()
}
