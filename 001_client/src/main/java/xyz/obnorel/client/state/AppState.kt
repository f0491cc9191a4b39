package xyz.obnorel.client.state

/**
 * Application state, driven by [AppEvent]s.
 */
sealed class AppState {

    /** Not authenticated; the user must sign in before anything else. */
    data object SignedOut : AppState()

    /** Authenticated but not connected. */
    data object Idle : AppState()

    /** Signed in; the user may connect. */
    data object SignedIn : AppState()

    /** A connection attempt is in progress. */
    data object Connecting : AppState()

    /** Traffic is flowing through node [nodeId]. */
    data class Connected(val nodeId: String) : AppState()

    /** The tunnel dropped and is being re-established. */
    data class Reconnecting(val lastNodeId: String?) : AppState()

    /**
     * Callers get the start state here rather than naming SignedOut directly, so it is defined in
     * one place.
     */
    companion object {
        /** Initial state shown before authentication completes. */
        fun initial(): AppState = SignedOut
    }
}

/**
 * Pure UI-state machine (no engine/platform access).
 *
 * Invariants:
 * - Sign-in entering the tunnel flow depends on subscription state: active → Idle,
 *   lapsed → SignedIn (no tunnels). Sign-out and a lapse (subscription gone while
 *   inside the tunnel flow) fall back to SignedOut / SignedIn respectively.
 * - Only Idle can be turned into Connecting; only an in-flight connect/reconnect can
 *   fail; Connecting, Connected and Reconnecting can disconnect; only Connected becomes
 *   Reconnecting on a drop; only Connected can switch tunnels.
 * - Events that don't apply to the current state are ignored (no illegal jumps).
 */
fun nextState(current: AppState, event: AppEvent): AppState = when (event) {
    is AppEvent.SignedIn -> when (current) {
        // Repeating SignedIn re-evaluates the subscription; inside the tunnel flow it is ignored.
        AppState.SignedOut, AppState.SignedIn ->
            if (event.subscriptionActive) AppState.Idle else AppState.SignedIn
        else -> current
    }
    AppEvent.SignedOut -> AppState.SignedOut

    // Subscription dropped while in the tunnel flow: back to SignedIn.
    AppEvent.SubscriptionLapsed -> when (current) {
        is AppState.Connected, is AppState.Reconnecting,
        AppState.Connecting, AppState.Idle -> AppState.SignedIn
        else -> current
    }

    AppEvent.ConnectRequested -> when (current) {
        AppState.Idle -> AppState.Connecting
        else -> current
    }
    is AppEvent.ConnectSucceeded -> when (current) {
        // Connected takes the node from the event, which need not match the node Reconnecting
        // held.
        AppState.Connecting, is AppState.Reconnecting -> AppState.Connected(event.nodeId)
        else -> current
    }
    AppEvent.ConnectFailed -> when (current) {
        // Failure returns to Idle, not Reconnecting, so nothing retries by itself and the
        // reconnecting node is dropped.
        AppState.Connecting, is AppState.Reconnecting -> AppState.Idle
        else -> current
    }

    // From Connecting this lands in Idle, so a ConnectSucceeded arriving afterwards is ignored
    // rather than reviving the connection.
    AppEvent.DisconnectRequested -> when (current) {
        is AppState.Connected, is AppState.Reconnecting, AppState.Connecting -> AppState.Idle
        else -> current
    }
    AppEvent.TunnelDropped -> when (current) {
        is AppState.Connected -> AppState.Reconnecting(current.nodeId)
        else -> current
    }

    is AppEvent.SwitchedTo -> when (current) {
        is AppState.Connected -> AppState.Connected(event.nodeId)
        else -> current
    }
}
