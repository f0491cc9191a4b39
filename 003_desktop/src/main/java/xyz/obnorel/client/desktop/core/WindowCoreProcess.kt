package xyz.obnorel.client.desktop.core

/** Снимок процесса для поиска осиротевших ядер: pid, родитель, исполняемый файл и владелец. */
internal data class WindowCoreProcess(
    val pid: Long,
    val parentPid: Long?,
    val command: String?,
    val user: String?,
)
