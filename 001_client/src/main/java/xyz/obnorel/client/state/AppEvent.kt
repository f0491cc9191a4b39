package xyz.obnorel.client.state

/**
 * Inputs that change the [AppState]: UI actions ([ConnectRequested],
 * [DisconnectRequested]), connection reports ([ConnectSucceeded],
 * [ConnectFailed], [TunnelDropped]) and auth ([SignedIn], [SignedOut]).
 */
sealed class AppEvent {

    /** The user signed in; [subscriptionActive] reflects the subscription state. */
    data class SignedIn(val subscriptionActive: Boolean) : AppEvent()

    /** The user signed out. */
    data object SignedOut : AppEvent()

    /** The user requested a (re)connection to the selected node. */
    data object ConnectRequested : AppEvent()

    /** The tunnel to node [nodeId] was established. */
    data class ConnectSucceeded(val nodeId: String) : AppEvent()

    /** A connection attempt failed. */
    data object ConnectFailed : AppEvent()

    /** The user disconnected deliberately. */
    data object DisconnectRequested : AppEvent()

    /** The live tunnel dropped unexpectedly. */
    data object TunnelDropped : AppEvent()

    /** The connection switched to node [nodeId]. */
    data class SwitchedTo(val nodeId: String) : AppEvent()

    /** The subscription lapsed — the session no longer allows connecting. */
    data object SubscriptionLapsed : AppEvent()
}
