/*
 * Measures one outbound's download speed by borrowing a local probe proxy port from VpnCore,
 * running the injected download through it, and mapping success, timeout or error to a
 * ProbeResult. openProbeProxy must succeed before download runs, and closeProbeProxy runs only for
 * a port that was actually opened.
 */
package xyz.obnorel.client.probe

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.diag.ProbeFailureReason

/**
 * Opens a probe proxy through the outbound, downloads [payloadBytes] (passing [warmupBytes]
 * along) with a [timeoutMillis] ceiling plus a backstop grace, and converts the measured
 * window to megabits per second in decimal megabits (1e6 bits/s). The proxy is always closed.
 */
class ThroughputProbe(
    private val core: VpnCore,
    private val classifyFailure: (Throwable) -> ProbeFailure = ::defaultProbeFailure,
    private val download: suspend (port: Int, payloadBytes: Long, warmupBytes: Long, timeoutMillis: Long) -> DownloadSample,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun probe(
        outbound: OutboundConfig,
        payloadBytes: Long,
        warmupBytes: Long,
        timeoutMillis: Long,
    ): ProbeResult {
        // Stays null until openProbeProxy returns, so the catch can tell a proxy failure from a
        // download failure and finally closes only an opened port.
        var port: Int? = null
        return try {
            port = core.openProbeProxy(outbound)
            // The outer limit exceeds the download's own timeoutMillis by the grace, so it fires
            // only if download overruns its limit; e.g. 10000 ms gives 12000 ms.
            val sample = withTimeout(timeoutMillis + BACKSTOP_GRACE_MILLIS) {
                download(port, payloadBytes, warmupBytes, timeoutMillis)
            }
            // Zero bytes reports NO_BYTES; bytes with zero elapsed time report UNKNOWN, avoiding a
            // division by zero.
            if (sample.bytes <= 0 || sample.elapsedMillis <= 0) {
                ProbeResult(outbound.tag, 0.0, ProbeOutcome.FAILED)
                    .withFailure(
                        ProbeFailure(
                            if (sample.bytes <= 0) ProbeFailureReason.NO_BYTES else ProbeFailureReason.UNKNOWN
                        )
                    )
            } else {
                // Example: 5,000,000 bytes in 2000 ms is 40,000,000 bits over 2 s, giving 20.0
                // Mbps.
                val mbps = (sample.bytes.toDouble() * 8.0) / (sample.elapsedMillis / 1000.0) / 1_000_000.0
                ProbeResult(outbound.tag, mbps, ProbeOutcome.OK)
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must stay
            // before the next one.
            ProbeResult(outbound.tag, 0.0, ProbeOutcome.TIMEOUT)
        } catch (thrown: CancellationException) {
            // Rethrown so the caller's cancellation propagates instead of becoming a FAILED
            // result.
            throw thrown
        } catch (error: Exception) {
            val failure = if (port == null) {
                ProbeFailure(ProbeFailureReason.PROXY_FAILED)
            } else {
                // A classifier that throws falls back to UNKNOWN rather than escaping the probe.
                runCatching { classifyFailure(error) }
                    .getOrElse { ProbeFailure(ProbeFailureReason.UNKNOWN) }
            }
            ProbeResult(outbound.tag, 0.0, ProbeOutcome.FAILED).withFailure(failure)
        } finally {
            port?.let { closeQuietly(it) }
        }
    }

    /**
     * Sets the receiver's failure and returns the same instance for chaining.
     */
    private fun ProbeResult.withFailure(reason: ProbeFailure): ProbeResult {
        failure = reason
        return this
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun closeQuietly(port: Int) {
        // NonCancellable lets the close run even while the coroutine is being cancelled.
        withContext(NonCancellable) {
            try {
                core.closeProbeProxy(port)
            } catch (_: Exception) {
                // best-effort; never fatal
            }
        }
    }

    companion object {
        const val BACKSTOP_GRACE_MILLIS: Long = 2_000
    }
}

/**
 * Only ProbeHttpException keeps its status code; any other error maps to UNKNOWN.
 */
fun defaultProbeFailure(error: Throwable): ProbeFailure =
    if (error is ProbeHttpException) ProbeFailure(ProbeFailureReason.HTTP_STATUS, error.status)
    else ProbeFailure(ProbeFailureReason.UNKNOWN)
