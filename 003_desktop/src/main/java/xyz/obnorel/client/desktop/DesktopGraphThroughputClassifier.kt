/*
 * Maps a throughput-probe exception to a ProbeFailure by delegating to the desktop classifier; it
 * keeps no state, so a single object serves every caller.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.desktop.probe.classifyProbeFailure
import xyz.obnorel.client.probe.ProbeFailure

internal object DesktopGraphThroughputClassifier : (Throwable) -> ProbeFailure {
    override fun invoke(cause: Throwable): ProbeFailure = classifyProbeFailure(cause)
}
