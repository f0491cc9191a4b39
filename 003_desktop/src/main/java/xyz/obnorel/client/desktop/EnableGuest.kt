package xyz.obnorel.client.desktop

/**
 * runCatching also catches CancellationException, so cancellation thrown by enable() is swallowed
 * too.
 */
internal suspend fun enableGuest(graph: DesktopGraph) {
    // A failure to enable guest access is deliberately ignored.
    runCatching { graph.guest.enable() }
}
