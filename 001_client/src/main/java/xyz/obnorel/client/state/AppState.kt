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
