package xyz.obnorel.client.desktop.service

import java.nio.file.Path

// Команды sc.exe и icacls.exe для установки и удаления службы Windows
// и порядок, в котором они выполняются.
object ServiceInstall {

    /**
     * Quotes keep a path with spaces as one token for the service control manager, e.g. C:\Program
     * Files\X\a.exe with -v becomes "C:\Program Files\X\a.exe" -v.
     */
    fun binPath(executable: Path, argument: String? = null): String {
        require(executable.isAbsolute) { "путь службы обязан быть абсолютным: $executable" }
        val text = executable.toString()
        // Путь берётся в кавычки, поэтому кавычка внутри него запрещена.
        require('"' !in text) { "кавычка в пути службы: $text" }
        // The argument is appended as is, without quotes, so it must carry its own quoting.
        return if (argument == null) "\"$text\"" else "\"$text\" $argument"
    }

    // Исполняемый файл-оболочка службы в каталоге установки.
    fun wrapperPath(installDir: Path): Path = installDir.resolve("OpenDoorVPNService.exe")

    // Повтор через 5 с, 15 с и 60 с, сброс счётчика сбоев раз в сутки.
    const val FAILURE_RESET_SECONDS = 86_400
    /**
     * Delays are in milliseconds: 5000, 15000 and 60000 are the 5, 15 and 60 seconds above. The
     * reset is in seconds: 86,400 s = 24 h.
     */
    const val FAILURE_ACTIONS = "restart/5000/restart/15000/restart/60000"

    /**
     * sc.exe create fails when the service already exists, so installation deletes it first.
     */
    fun createCommand(installDir: Path): List<String> = listOf(
        "sc.exe", "create", "OpenDoorVPNService",
        // пробел после `=` — часть синтаксиса sc.exe, а не описка
        "binPath=", binPath(wrapperPath(installDir)),
        "start=", "auto",
        "DisplayName=", "OpenDoor VPN",
    )

    fun deleteCommand(): List<String> = listOf("sc.exe", "delete", "OpenDoorVPNService")

    fun startCommand(): List<String> = listOf("sc.exe", "start", "OpenDoorVPNService")

    fun stopCommand(): List<String> = listOf("sc.exe", "stop", "OpenDoorVPNService")

    /**
     * This only applies to an existing service, so it must run after create.
     */
    fun failureCommand(): List<String> = listOf(
        "sc.exe", "failure", "OpenDoorVPNService",
        "reset=", FAILURE_RESET_SECONDS.toString(),
        "actions=", FAILURE_ACTIONS,
    )

    // Флаг 1: действия при сбое срабатывают и тогда, когда служба сама
    // остановилась с ошибкой.
    fun failureFlagCommand(): List<String> =
        listOf("sc.exe", "failureflag", "OpenDoorVPNService", "1")

    // Остановка и удаление службы.
    fun uninstallSequence(): List<List<String>> = listOf(stopCommand(), deleteCommand())

    /**
     * Ограничивает ACL каталога данных: наследование снимается, SYSTEM и
     * администраторы получают полный доступ, пользователи — только чтение.
     */
    fun restrictDataDirCommand(dir: Path): List<String> = listOf(
        "icacls.exe", dir.toString(),
        "/inheritance:r",
        "/grant:r", "*S-1-5-18:(OI)(CI)F",
        "/grant:r", "*S-1-5-32-544:(OI)(CI)F",
        // BUILTIN\Users. SID вместо имени: имена групп зависят от языка системы.
        "/grant:r", "*S-1-5-32-545:(OI)(CI)R",
    )

    // Сначала ACL каталога данных, затем пересоздание службы с настройкой
    // действий при сбое и запуск. Установка и обновление идут одинаково.
    fun installSequence(installDir: Path, dataDir: Path): List<List<String>> = listOf(
        restrictDataDirCommand(dataDir),
        stopCommand(), deleteCommand(), createCommand(installDir),
        failureCommand(), failureFlagCommand(),
        startCommand(),
    )
}
