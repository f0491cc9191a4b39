package xyz.obnorel.client.desktop.update

import java.io.IOException
import java.nio.file.Path

import kotlinx.coroutines.delay

internal const val ERROR_ELEVATION_REQUIRED = "740"

/** Итог опроса установщика: закрытие клиента запрошено — установщик стартовал; процесс установщика
 *  завершился — отказ; иначе решения пока нет. */
internal fun installerStartFor(quitRequested: Boolean, installerAlive: Boolean): InstallerStart = when {
    // The quit request is checked first, so it counts as started even if the installer process has
    // already exited.
    quitRequested -> InstallerStart.STARTED
    !installerAlive -> InstallerStart.DECLINED
    else -> InstallerStart.UNDECIDED
}

/** Опрашивает [quitRequested] и [installerAlive] каждые [pollMillis], пока не будет решения.
 *  true — установщик попросил закрыть клиент; false — установщик завершился или решения нет за
 *  [timeoutMillis]. */
internal suspend fun awaitInstallerStart(
    quitRequested: () -> Boolean,
    installerAlive: () -> Boolean,
    nowMillis: () -> Long = System::currentTimeMillis,
    timeoutMillis: Long = INSTALLER_DECISION_TIMEOUT_MILLIS,
    pollMillis: Long = INSTALLER_POLL_MILLIS,
): Boolean {
    val deadline = nowMillis() + timeoutMillis
    while (true) {
        when (installerStartFor(quitRequested(), installerAlive())) {
            InstallerStart.STARTED -> return true
            InstallerStart.DECLINED -> return false
            InstallerStart.UNDECIDED -> {
                // The deadline applies only while undecided. With the defaults that is about 300
                // polls of 500 ms over 150 s.
                if (nowMillis() >= deadline) return false
                delay(pollMillis)
            }
        }
    }
}

/**
 * Запускает установщик с ключами `/SILENT /SUPPRESSMSGBOXES /NORESTART`.
 *
 * Если прямой запуск отвергнут с кодом 740 (нужны права администратора), установщик запускается
 * через [elevatedFallback]. Если файл установщика занят (error=32), запуск повторяется до
 * [sharingRetries] раз с паузой [retryDelayMillis]. После запуска ждёт, пока установщик попросит
 * закрыть клиент; если этого не случилось, пишет причину в [log].
 *
 * Транспорт вынесен в [start] / [elevatedFallback]; по умолчанию это [startQuietly] / [startViaRunAs].
 */
internal suspend fun launchInstaller(
    file: Path,
    quitRequested: () -> Boolean,
    log: (String) -> Unit,
    start: (List<String>) -> Process = ::startQuietly,
    elevatedFallback: (Path) -> Boolean = ::startViaRunAs,
    sharingRetries: Int = SHARING_VIOLATION_RETRIES,
    retryDelayMillis: Long = SHARING_VIOLATION_RETRY_MILLIS,
): Boolean {
    val command = listOf(
        file.toString(),
        "/SILENT",
        "/SUPPRESSMSGBOXES",
        "/NORESTART",
    )

    var attempt = 0
    var process: Process? = null
    while (process == null) {
        try {
            process = start(command)
        } catch (e: IOException) {
            val msg = e.message.orEmpty()
            // The code is found as "error=740" in the exception text, as error=32 below, not in the
            // installer's path. The elevated path returns at once, with no retries and no wait for a
            // quit request.
            if (Regex("""error=$ERROR_ELEVATION_REQUIRED\b""").containsMatchIn(msg)) {
                log("update start — прямой запуск отвергнут (740), запускаю с запросом прав")
                val launched = elevatedFallback(file)
                if (!launched) {
                    log(
                        "update start — запуск с запросом прав не пошёл: отказ в правах " +
                            "или ошибка PowerShell",
                    )
                }
                return launched
            }
            // error=32 — файл занят другим процессом; повторяем запуск с паузой.
            if (!SHARING_VIOLATION.containsMatchIn(msg) || attempt >= sharingRetries) throw e
            attempt++
            log("update start — файл установщика занят (error=32), попытка $attempt из $sharingRetries")
            delay(retryDelayMillis)
        }
    }
    // This is a val because a captured var cannot be smart-cast to non-null inside the lambda
    // below.
    val running = process

    // Ждём, пока установщик попросит закрыть клиент; если нет — пишем в лог, почему.
    val started = awaitInstallerStart(quitRequested, installerAlive = { running.isAlive })
    // exitValue throws while the process still runs. runCatching turns that into null, which is
    // logged as "?".
    if (!started) log(installerNotStartedLine(running.isAlive, exitCode = runCatching { running.exitValue() }.getOrNull()))
    return started
}

/** Строка лога, когда установщик не попросил закрыть клиент: он ещё работает или уже вышел
 *  (с кодом выхода, если он известен). */
internal fun installerNotStartedLine(alive: Boolean, exitCode: Int?): String = if (alive) {
    "update start — нет решения за ${INSTALLER_DECISION_TIMEOUT_MILLIS / 1000} с: " +
        "установщик ещё работает, но закрываться не попросил"
} else {
    "update start — установщик вышел, не попросив закрыться (код ${exitCode ?: "?"}): " +
        "отказ в правах или ошибка установщика"
}

/** `error=32` в тексте [IOException]. */
internal val SHARING_VIOLATION = Regex("""error=32\b""")

internal const val SHARING_VIOLATION_RETRIES = 20
internal const val SHARING_VIOLATION_RETRY_MILLIS = 500L
internal const val INSTALLER_DECISION_TIMEOUT_MILLIS = 150_000L
internal const val INSTALLER_POLL_MILLIS = 500L

/** Запускает команду, объединяя stderr со stdout и отбрасывая вывод. */
private fun startQuietly(command: List<String>): Process =
    ProcessBuilder(command)
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()

/**
 * Запуск установщика с правами администратора через PowerShell `Start-Process -Verb RunAs`.
 * Одинарные кавычки в пути удваиваются. true — если PowerShell завершился с кодом 0.
 */
internal fun startViaRunAs(file: Path): Boolean {
    // Doubling single quotes keeps the path inside one PowerShell single-quoted literal.
    val escaped = file.toString().replace("'", "''")
    val process = ProcessBuilder(
        "powershell",
        "-NoProfile",
        "-NonInteractive",
        "-Command",
        "Start-Process -FilePath '$escaped' -ArgumentList '/SILENT','/SUPPRESSMSGBOXES','/NORESTART' -Verb RunAs",
    ).start()
    // Exit code 0 reflects only PowerShell itself. Start-Process runs without -Wait, so the
    // installer's own result is not awaited.
    return process.waitFor() == 0
}
