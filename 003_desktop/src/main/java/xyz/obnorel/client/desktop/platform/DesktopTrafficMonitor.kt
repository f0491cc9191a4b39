package xyz.obnorel.client.desktop.platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xyz.obnorel.client.platform.TrafficMonitor
import xyz.obnorel.client.platform.TrafficRate

/**
 * Traffic rate of the VPN adapter.
 *
 * Source priority per call:
 *  1. `!tunActive()` → null.
 *  2. the running [LiveTraffic] counters, if they have a rate; if they have
 *     none and never saw the adapter → null.
 *  3. a single [statisticsCommand] PowerShell sample as fallback, run on
 *     `Dispatchers.IO` through [run].
 */
class DesktopTrafficMonitor(
    private val live: LiveTraffic? = null,
    private val tunActive: () -> Boolean = { true },
    private val run: (List<String>) -> ProcessResult = { command -> runProcess(command) },
) : TrafficMonitor {

    // Everything runs on IO because tunActive, the live counters and the process launch may block.
    override suspend fun rate(): TrafficRate? = withContext(Dispatchers.IO) {
        if (!tunActive()) return@withContext null
        // Only a running live monitor is consulted; a stopped one goes straight to the PowerShell
        // sample.
        live?.takeIf(LiveTraffic::running)?.let { monitor ->
            monitor.currentRate(LIVE_MAX_AGE_MILLIS)?.let { rate ->
                return@withContext rate
            }
            // A running monitor that never saw the adapter returns null without launching
            // PowerShell.
            if (!monitor.sawAdapter()) return@withContext null
        }
        // Fall back to sampling the adapter statistics through PowerShell.
        val result = runCatching { run(statisticsCommand()) }.getOrNull() ?: return@withContext null
        // A non-zero exit means the adapter was not found or the command failed.
        if (result.exitCode != 0) return@withContext null
        parseTrafficRate(result.stdout)
    }

    companion object {
        /** Pause in the PowerShell fallback between the two statistics samples. */
        const val WINDOW_MILLIS = 1_200

        /** Maximum age of a live-counter rate passed to [LiveTraffic.currentRate]. */
        const val LIVE_MAX_AGE_MILLIS = 3_000L

        /**
         * PowerShell command that prints received bytes, sent bytes and elapsed
         * milliseconds of the VPN adapter twice, [WINDOW_MILLIS] apart. It exits
         * with 1 when no adapter matches the description filter.
         */
        internal fun statisticsCommand(): List<String> = listOf(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            buildString {
                // Each line carries the stopwatch's elapsed milliseconds, so the real gap between
                // samples is measured, not assumed to be WINDOW_MILLIS.
                append("\$w=[Diagnostics.Stopwatch]::StartNew();")
                append("\$f={Get-NetAdapterStatistics|")
                append("Where-Object{\$_.InterfaceDescription -like 'OpenDoor VPN*'}|")
                append("Select-Object -First 1};")
                append("\$a=&\$f;if(-not \$a){exit 1};")
                append("'{0} {1} {2}' -f \$a.ReceivedBytes,\$a.SentBytes,\$w.ElapsedMilliseconds;")
                append("Start-Sleep -Milliseconds $WINDOW_MILLIS;")
                // The adapter is looked up again and may have vanished during the sleep; that also
                // exits with 1.
                append("\$b=&\$f;if(-not \$b){exit 1};")
                append("'{0} {1} {2}' -f \$b.ReceivedBytes,\$b.SentBytes,\$w.ElapsedMilliseconds")
            },
        )
    }
}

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
        receivedBytesPerSecond = received * 1000.0 / elapsedMillis,
        sentBytesPerSecond = sent * 1000.0 / elapsedMillis,
    )
}
