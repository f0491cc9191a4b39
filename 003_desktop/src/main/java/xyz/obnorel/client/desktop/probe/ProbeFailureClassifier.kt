/*
 * Maps a probe error to a ProbeFailure by walking its cause chain. Four specific kinds are matched
 * link by link, so the outermost match wins; the TLS check, then the dropped-connection check,
 * runs only if none of those four occur.
 */
package xyz.obnorel.client.desktop.probe

import java.io.EOFException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import xyz.obnorel.client.diag.ProbeFailureReason
import xyz.obnorel.client.probe.ProbeFailure
import xyz.obnorel.client.probe.ProbeHttpException

/**
 * Caps the walk at 8 throwables, counting the top error, so a cyclic or very deep cause chain
 * still ends.
 */
private const val MAX_CAUSE_DEPTH = 8

fun classifyProbeFailure(error: Throwable): ProbeFailure {
    val chain = generateSequence(error) { it.cause }.take(MAX_CAUSE_DEPTH).toList()
    chain.forEach { cause ->
        when (cause) {
            is ProbeHttpException -> return ProbeFailure(ProbeFailureReason.HTTP_STATUS, cause.status)
            is SocketTimeoutException -> return ProbeFailure(ProbeFailureReason.NO_RESPONSE)
            is ConnectException -> return ProbeFailure(ProbeFailureReason.REFUSED)
            is UnknownHostException -> return ProbeFailure(ProbeFailureReason.DNS_FAILED)
        }
    }
    // An SSLException wrapping a SocketException yields TLS_FAILED, because TLS is checked first
    // whatever the chain order.
    if (chain.any { it is SSLException }) return ProbeFailure(ProbeFailureReason.TLS_FAILED)
    if (chain.any { it is EOFException || it is SocketException || it is ProtocolException }) {
        return ProbeFailure(ProbeFailureReason.CONNECTION_DROPPED)
    }
    return ProbeFailure(ProbeFailureReason.UNKNOWN)
}
