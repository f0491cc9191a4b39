package xyz.obnorel.client.diag

import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.selection.StayReason

/**
 * Closed set of structured diagnostic events that the client records.
 */
sealed class DiagEvent {

    /** A single node was probed and we got a throughput reading. */
    data class ProbeCompleted(
        val nodeId: String,
        val mbps: Double,
    ) : DiagEvent()

    /** A probe of [nodeId] failed with the given typed reason. */
    data class ProbeFailed(
        val nodeId: String,
        val reason: ProbeFailureReason,
        val httpStatus: Int? = null,
    ) : DiagEvent()

    /** The selection engine decided to switch from [fromNodeId] to [toNodeId]. */
    data class SwitchPerformed(
        val fromNodeId: String?,
        val toNodeId: String,
    ) : DiagEvent()

    /** The selection engine considered a switch but declined it. */
    data class SwitchDeclined(
        val candidateNodeId: String?,
        val reason: StayReason,
    ) : DiagEvent()

    /** The live connection was lost. */
    data class ConnectionLost(
        val reason: ConnectionLostReason,
    ) : DiagEvent()

    /**
     * A connection to [nodeId] was established.
     *
     * - [transport] — transport tag currently active.
     * - [capture] — traffic capture mode.
     * - [config] — where the traffic rules came from.
     */
    data class ConnectionEstablished(
        val nodeId: String,
        val transport: String? = null,
        val capture: TrafficCapture? = null,
        val config: ConfigSource? = null,
    ) : DiagEvent()

    /** The transport [tag] has become unreachable. */
    data class TransportUnreachable(
        val tag: String,
    ) : DiagEvent()

    /** The manager disconnected for [reason].  Use [DisconnectReason] to classify. */
    data class Disconnected(
        val reason: DisconnectReason,
    ) : DiagEvent()

    /**
     * A connect attempt failed.
     *
     * [refusal] is the [ApiErrorCode] from the server when one was given,
     * `null` otherwise.
     */
    data class ConnectFailed(
        val refusal: ApiErrorCode? = null,
    ) : DiagEvent()

    /** A user-related change occurred.  Use [UserAction] for details. */
    data class UserChanged(
        val action: UserAction,
    ) : DiagEvent()

    /** The application version changed. */
    data class AppVersionChanged(
        val fromVersion: String,
        val toVersion: String,
    ) : DiagEvent()
}
