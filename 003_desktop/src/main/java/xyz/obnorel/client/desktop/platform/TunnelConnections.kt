package xyz.obnorel.client.desktop.platform

import java.util.concurrent.TimeUnit

/** Таймаут `netstat`. */
private const val NETSTAT_TIMEOUT_SECONDS = 10L

/**
 * Считает строки с состоянием `ESTABLISHED`, у которых третье поле
 * (remote-адрес без `:port`) совпадает с [address] — голым или в
 * квадратных скобках. Колонки разделяются любым числом пробелов.
 */
fun countEstablished(netstatOutput: String, address: String): Int {
    // Colon-less fields yield an empty host, so a blank address would otherwise count them.
    if (address.isBlank()) return 0
    var count = 0
    netstatOutput.lineSequence().forEach { line ->
        if (!line.uppercase().contains("ESTABLISHED")) return@forEach
        // Trimming first keeps leading spaces from producing an empty first field.
        val fields = line.trim().split(Regex("\\s+"))
        if (fields.size < 4) return@forEach
        val foreign = fields[2]
        // Порт отрезается по последнему ':' ("[::1]:443" → "[::1]");
        // без двоеточия хост считается пустым.
        val host = foreign.substringBeforeLast(':', "")
        // IPv6 remotes appear in brackets.
        if (host == address || host == "[$address]") count++
    }
    return count
}

/**
 * Число установленных TCP-соединений с remote-адресом [address] по выводу
 * `netstat -an`. `null` — пустой адрес, таймаут `netstat` или ошибка запуска.
 */
fun tunnelConnectionCount(address: String?): Int? {
    val target = address?.trim().orEmpty()
    if (target.isEmpty()) return null
    return runCatching {
        val process = ProcessBuilder("netstat", "-an")
            .redirectErrorStream(true)
            .start()
        // Reading to EOF before waiting keeps netstat from stalling on a full output pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(NETSTAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            // This returns from tunnelConnectionCount, because runCatching is inline.
            return null
        }
        countEstablished(output, target)
    }.getOrNull()
}
