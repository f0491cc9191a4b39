/*
 * Builds and parses a `reg query` listing of network connection names, then picks an adapter name
 * that does not collide with them. The command's output goes to parseConnectionNames, and the
 * resulting set is passed to chooseFreeAdapterName as taken. There, nextName supplies each
 * following candidate by bumping the trailing number.
 */
package xyz.obnorel.client.desktop.platform

/** Команда `reg query`, перечисляющая значения `Name` сетевых подключений в реестре. */
fun connectionNamesCommand(): List<String> = listOf(
    "reg", "query",
    "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}",
    "/s", "/v", "Name",
)

/**
 * Разбор вывода `reg query ... /s /v Name`: в каждой строке вида
 * `    Name    REG_SZ    <value>` берём непустой хвост после подстроки `REG_SZ`.
 * Строки без `REG_SZ` (пути подключей, заголовки, пустые строки) пропускаются.
 */
fun parseConnectionNames(regOutput: String): Set<String> =
    regOutput.lineSequence()
        .filter { it.contains("REG_SZ") }
        .mapNotNull { line ->
            line.substringAfter("REG_SZ").trim().takeIf { it.isNotBlank() }
        }
        .toSet()

/** Первое имя, не входящее в [taken], начиная с `base`; не больше [limit] попыток, иначе `base`. */
fun chooseFreeAdapterName(base: String, taken: Set<String>, limit: Int): String {
    var candidate = base
    // Example: base "vpn", taken {"vpn", "vpn0"}, limit 3. First "vpn" is taken, then "vpn0" is
    // taken, and "vpn1" is returned on the third try.
    repeat(limit) {
        if (candidate !in taken) return candidate
        candidate = nextName(candidate)
    }
    // All tried candidates were taken, or limit is not positive, so base is returned even though
    // it is taken.
    return base
}

/** Инкремент завершающего числа имени (`foo` → `foo0`, `foo99` → `foo100`). */
private fun nextName(name: String): String {
    // Only the tail counts: "wg12" gives digits "12" and stem "wg", while "a1b" gives no digits.
    val digits = name.takeLastWhile { it.isDigit() }
    val stem = name.dropLast(digits.length)
    // No trailing digits counts as -1, giving 0: "vpn" → "vpn0", "vpn9" → "vpn10". A digit run
    // beyond Int range also restarts at 0.
    val next = (digits.toIntOrNull() ?: -1) + 1
    return stem + next
}
