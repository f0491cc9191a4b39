/*
 * Wraps a DesktopProbeDownload as a four-argument suspend function that the throughput probe can
 * call without depending on the desktop type.
 */
package xyz.obnorel.client.desktop

import xyz.obnorel.client.desktop.probe.DesktopProbeDownload
import xyz.obnorel.client.probe.DownloadSample

internal class DesktopGraphThroughputDownload(private val receiver: DesktopProbeDownload) : suspend (Int, Long, Long, Long) -> DownloadSample {
    /**
     * Arguments pass through in the same order, so swapping the three Long values would silently
     * misconfigure the download.
     */
    override suspend operator fun invoke(
        socksPort: Int,
        expectedStartup: Long,
        minDownloadedBytes: Long,
        connectTimeoutMs: Long,
    ): DownloadSample = receiver.download(socksPort, expectedStartup, minDownloadedBytes, connectTimeoutMs)
}
