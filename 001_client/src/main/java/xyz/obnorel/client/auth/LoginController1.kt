package xyz.obnorel.client.auth

// Default cancellation check: never cancelled.
internal val defaultIsCancelled: suspend () -> Boolean = { false }
