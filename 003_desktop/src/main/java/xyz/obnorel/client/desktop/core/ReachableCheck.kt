package xyz.obnorel.client.desktop.core

/**
 * Binds the port check to one SOCKS port for later calls.
 */
private class ReachableCheck(
    private val check: suspend (Int) -> Boolean,
    private val socksPort: Int,
) : suspend () -> Boolean {
    // Any failure of the check counts as unreachable.
    override suspend operator fun invoke(): Boolean = runCatching { check(socksPort) }.getOrDefault(false)
}
