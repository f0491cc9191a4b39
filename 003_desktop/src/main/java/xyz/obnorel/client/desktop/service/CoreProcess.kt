package xyz.obnorel.client.desktop.service

/**
 * One row of the core-process census: the pid plus its launch command line ([command] is null
 * when it could not be read).
 */
data class CoreProcess(
    val pid: Long,
    val command: String?,
)
