package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.platform.TrafficRate

/**
 * Разбор вывода замера трафика: строки `received sent ts` (байты на счётчиках адаптера и
 * момент замера в миллисекундах). Скорость считается по первой и последней точкам:
 * `(конец − начало) / delta_t`.
 * Меньше двух точек, нет прошедшего времени или счётчики убыли — скорость не на чем считать → `null`.
 */
internal fun parseTrafficRate(output: String): TrafficRate? {
    val samples = output.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { line ->
            val cols = line.split(Regex("\\s+"))
            // A line without exactly three numeric columns, such as a header, is skipped rather
            // than failing the whole parse.
            if (cols.size != 3) return@mapNotNull null
            val received = cols[0].toLongOrNull() ?: return@mapNotNull null
            val sent = cols[1].toLongOrNull() ?: return@mapNotNull null
            val at = cols[2].toLongOrNull() ?: return@mapNotNull null
            Triple(received, sent, at)
        }
        .toList()
    if (samples.size < 2) return null
    val first = samples.first()
    val last = samples.last()
    // Example: first (1000, 500, 0), last (6000, 1500, 2000) gives 2000 ms, with 5000 bytes
    // received and 1000 sent, so 2500.0 B/s down and 500.0 B/s up.
    val elapsedMillis = last.third - first.third
    // нет прошедшего времени — скорость не выводима (не делим на ноль)
    if (elapsedMillis <= 0) return null
    val received = last.first - first.first
    val sent = last.second - first.second
    // счётчики убыли — замер не годится
    if (received < 0 || sent < 0) return null
    // Multiplying by 1000.0 turns the Long into Double first, so byte counts times 1000 never
    // overflow Long.
    return TrafficRate(
        downloadBytesPerSecond = received * 1000.0 / elapsedMillis,
        uploadBytesPerSecond = sent * 1000.0 / elapsedMillis,
    )
}
