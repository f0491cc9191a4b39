/*
 * Passes each orphan-core reaping log line unchanged to the desktop log.
 */
package xyz.obnorel.client.desktop

internal class DesktopGraphReapOrphanCoresLogAppender(private val receiver: DesktopLog) : (String) -> Unit {
    override fun invoke(line: String) {
        receiver.append(line)
    }
}
