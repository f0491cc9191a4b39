package xyz.obnorel.client.desktop.core

internal class StartedCleanup(
    private val started: DesktopVpnCore.Started?,
    private val core: DesktopVpnCore,
) : () -> Unit? {
    /**
     * Returns null without doing anything when nothing was started.
     */
    override operator fun invoke(): Unit? = started?.let { s ->
        with(core) {
            terminate(s.process)
            deleteQuietly(s.configFile)
            s.outputFile?.let(::deleteQuietly)
        }
    }
}
