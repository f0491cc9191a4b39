package xyz.obnorel.client.desktop.platform

/**
 * Процесс запущен с повышенными правами ⇔ в выводе `whoami /groups` есть SID обязательного
 * уровня целостности «High» (S-1-16-12288) или «System» (S-1-16-16384). Чистая функция от
 * вывода — парсинг проверяется без живого бинаря.
 */
internal fun isElevated(whoamiGroupsOutput: String): Boolean {
    val groups = whoamiGroupsOutput.lineSequence()
    return ELEVATED_INTEGRITY_SIDS.any { sid ->
        groups.any { line -> line.split(WHITESPACE).any { it == sid } }
    }
}

/**
 * Прод-проверка: `whoami /groups` → [isElevated]. Неудача запуска или ненулевой код
 * выхода ⇒ `false`.
 */
internal fun processIsElevated(
    run: (List<String>) -> ProcessResult = { runProcess(it) },
): Boolean = runCatching {
    val result = run(listOf("whoami", "/groups"))
    // A nonzero exit gives false even if stdout contains the SID. Any exception from launching
    // also gives false.
    result.exitCode == 0 && isElevated(result.stdout)
}.getOrDefault(false)

/** SID уровней целостности High и System. */
private val ELEVATED_INTEGRITY_SIDS = listOf("S-1-16-12288", "S-1-16-16384")

/** Разделитель колонок групп `whoami /groups` — любая пробельность. */
private val WHITESPACE = Regex("\\s+")
