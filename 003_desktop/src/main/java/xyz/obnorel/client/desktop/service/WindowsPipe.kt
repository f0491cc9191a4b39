package xyz.obnorel.client.desktop.service

import com.sun.jna.platform.win32.Kernel32

/**
 * Системные помощники Windows для работы с именованным каналом. Родные
 * вызовы обёрнуты в [runCatching]: исключения из них наружу не выходят.
 */

/**
 * Идентификатор нативного текущего потока. Возврат 0 — платформа не
 * Windows или вызов не удался.
 */
internal fun currentNativeThreadId(): Int {
    // Non-Windows gives 0, the same value cancelSynchronousIo treats as nothing to cancel.
    if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return 0
    return runCatching { Kernel32.INSTANCE.GetCurrentThreadId() }.getOrDefault(0)
}

/** Право доступа к потоку, которое нужно для `CancelSynchronousIo`. */
private const val THREAD_TERMINATE: Int = 0x0001

/**
 * Отменяет блокирующий синхронный ввод-вывод потока [threadId]. Звать
 * с другого потока. При [threadId] 0 или не на Windows ничего не делает.
 */
internal fun cancelSynchronousIo(threadId: Int) {
    if (threadId == 0) return
    if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return
    runCatching {
        // A null handle returns from cancelSynchronousIo itself because runCatching is inline, so
        // no cancel is tried.
        val handle = Kernel32.INSTANCE.OpenThread(THREAD_TERMINATE, false, threadId)
            ?: return
        try {
            CancelIo.INSTANCE.CancelSynchronousIo(handle)
        } finally {
            // Closing in finally releases the handle even if the cancel call throws.
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }
}

/**
 * Повторяет [attempt], пока канал не открыт. Занятый канал ждём через
 * [waitBusy] не дольше [PipePatience.busyMillis], отсутствующий — через
 * [sleep] не дольше [PipePatience.absentMillis]; шаги ожидания не больше
 * соответствующего `*StepMillis`. Неудача или исчерпанное терпение — `null`.
 */
internal fun <T : Any> openWithPatience(
    patience: PipePatience,
    nowMillis: () -> Long,
    attempt: () -> Pair<PipeAttempt, T?>,
    waitBusy: (Long) -> Unit,
    sleep: (Long) -> Unit,
): T? {
    val start = nowMillis()
    while (true) {
        val (outcome, handle) = attempt()
        // Elapsed is measured after the attempt, so time spent inside attempt counts against
        // patience.
        val elapsed = nowMillis() - start
        when (outcome) {
            PipeAttempt.OPENED -> return handle
            PipeAttempt.FAILED -> return null
            PipeAttempt.BUSY -> {
                val left = patience.busyMillis - elapsed
                if (left <= 0) return null
                // With busyMillis 5000, elapsed 4800 and busyStepMillis 1000, the last wait is
                // 200.
                waitBusy(minOf(left, patience.busyStepMillis))
            }
            PipeAttempt.ABSENT -> {
                val left = patience.absentMillis - elapsed
                if (left <= 0) return null
                sleep(minOf(left, patience.absentStepMillis))
            }
        }
    }
}
