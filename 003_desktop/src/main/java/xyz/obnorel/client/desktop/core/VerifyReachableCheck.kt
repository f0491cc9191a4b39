package xyz.obnorel.client.desktop.core

/**
 * Binds the port check to a fixed port for later calls.
 */
private class VerifyReachableCheck(
    private val check: suspend (Int) -> Boolean,
    private val port: Int,
) : suspend () -> Boolean {
    // Any failure of the check counts as unreachable.
    override suspend operator fun invoke(): Boolean = runCatching { check(port) }.getOrDefault(false)
}
