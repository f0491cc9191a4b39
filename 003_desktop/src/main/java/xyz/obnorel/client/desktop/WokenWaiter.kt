package xyz.obnorel.client.desktop

import kotlinx.coroutines.channels.Channel

/** Suspends until a signal to wake the update check arrives. */
internal suspend fun waitForWake(wakeUpdateCheck: Channel<Unit>) {
    // Each call takes exactly one signal, so one send wakes one waiter.
    wakeUpdateCheck.receive()
}
