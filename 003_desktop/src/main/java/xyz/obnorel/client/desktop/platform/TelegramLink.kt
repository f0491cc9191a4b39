package xyz.obnorel.client.desktop.platform

/**
 * Whether a Telegram desktop app is registered to open `tg://` links, judged by its handler
 * under `HKCR\tg`. Any failure to run the query counts as not installed.
 */
internal fun telegramDesktopInstalled(
    run: (List<String>) -> ProcessResult = { runProcess(it, 5L) },
): Boolean = runCatching {
    // reg query exits 0 only when the key exists; a spawn failure or timeout throws and becomes
    // false.
    run(listOf("reg", "query", """HKCR\tg\shell\open\command""")).exitCode == 0
}.getOrDefault(false)
