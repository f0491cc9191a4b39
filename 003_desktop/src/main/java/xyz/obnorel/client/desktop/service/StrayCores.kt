package xyz.obnorel.client.desktop.service

/**
 * Какие живые процессы — наши ядра вне сессии: совпадают по имени бинаря
 * (без учёта регистра), кроме того, что держим сами ([ownCorePid]).
 */
internal fun strayCorePids(
    binary: String,
    processes: List<CoreProcess>,
    ownCorePid: Long?,
): List<Long> = processes
    .filter { it.command?.equals(binary, ignoreCase = true) == true }
    .map { it.pid }
    .filter { ownCorePid == null || it != ownCorePid }
