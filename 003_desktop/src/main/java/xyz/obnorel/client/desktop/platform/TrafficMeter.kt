package xyz.obnorel.client.desktop.platform

import xyz.obnorel.client.design.present.Counters
import xyz.obnorel.client.design.present.TrafficAccumulator
import xyz.obnorel.client.design.present.TrafficReading
import xyz.obnorel.client.platform.TrafficRate
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Samples the OpenDoor TUN adapter's byte counters once a second through one long-lived
 * PowerShell loop, for the Download/Upload rates.
 *
 * A line carries this adapter's byte totals and the loop's elapsed-time clock;
 * [TrafficAccumulator] turns consecutive lines into rates. The loop ends once the parent
 * process is gone.
 *
 * Best-effort: an unavailable PowerShell or an adapter we can't read just leaves the rates
 * at 0.
 */
internal class TrafficMeter(
    private val parentPid: Long = ProcessHandle.current().pid(),
    private val log: (String) -> Unit = {},
    private val nanoTime: () -> Long = System::nanoTime,
    private val spawn: (List<String>) -> Process = {
        ProcessBuilder(it)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    },
) : LiveTraffic {
    /** The latest reading. */
    private val latest = AtomicReference(TrafficReading(0.0, 0.0, 0L))

    private var process: Process? = null

    // Bumped by start and by stop. A reader whose captured generation no longer matches
    // stands down before it lets a trailing buffered line touch [latest].
    private val generation = AtomicInteger()

    /**
     * When the latest sample, from the second on, landed — the origin of [currentRate]'s
     * freshness clock.
     */
    @Volatile
    private var rateAtNanos: Long? = null

    override fun running(): Boolean = process?.isAlive == true

    @Synchronized
    fun start() {
        // An already running loop makes this a no-op, so its generation and reader stay current.
        if (process?.isAlive == true) return
        // Bumped before spawning, so a reader still draining an earlier loop stands down at its
        // next line.
        val gen = generation.incrementAndGet()
        rateAtNanos = null
        sawAdapter = false
        latest.set(TrafficReading(0.0, 0.0, 0L))
        // A fresh accumulator per loop, so a new loop's totals and elapsed clock are never
        // differenced against the previous loop's.
        val accumulator = TrafficAccumulator()
        val started = runCatching { spawn(command(parentPid)) }
            .getOrElse { e ->
                log("счётчик трафика не запустился: ${e.message}")
                // A failed spawn leaves the rates at 0 and, with the generation already bumped,
                // any earlier reader silent.
                return
            }
        process = started
        // One daemon reader per spawned loop; it stands down once its generation is superseded.
        Thread({ readLoop(gen, started, accumulator) }, "traffic-meter").apply {
            isDaemon = true
        }.start()
    }

    @Synchronized
    fun stop() {
        // Bumped under the same lock the reader checks, so no line read after this point can
        // overwrite the reset below.
        generation.incrementAndGet()
        // Killing the loop closes its output, so the reader reaches EOF and returns without
        // logging.
        process?.destroyForcibly()
        process = null
        rateAtNanos = null
        sawAdapter = false
        latest.set(TrafficReading(0.0, 0.0, 0L))
    }

    fun reading(): TrafficReading = latest.get()

    /**
     * True iff the loop saw OUR adapter at least once this connection.
     */

    @Volatile
    private var sawAdapter: Boolean = false

    override fun sawAdapter(): Boolean = sawAdapter

    /**
     * The latest Download/Upload rate, or null when the loop isn't running, has no rate yet,
     * or its last stamp is older than [maxAgeMillis].
     */
    override fun currentRate(maxAgeMillis: Long): TrafficRate? {
        if (!running()) return null
        val at = rateAtNanos ?: return null
        // Example: a stamp 3000 ms old with maxAgeMillis 2000 gives null; one 1500 ms old still
        // counts.
        if ((nanoTime() - at) / 1_000_000L > maxAgeMillis) return null
        val now = latest.get()
        return TrafficRate(now.downBytesPerSecond, now.upBytesPerSecond)
    }

    /**
     * Consumes the long-lived loop's lines until EOF, then logs how many samples it saw,
     * unless a later start or stop has superseded this generation.
     */
    private fun readLoop(gen: Int, started: Process, accumulator: TrafficAccumulator) {
        var samples = 0
        val outcome = runCatching {
            started.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                val counters = parseCounters(line) ?: return@forEachLine
                // True only for the second sample, the first one that yields a rate, so the log
                // line fires once per loop.
                val first = synchronized(this) {
                    // A reader superseded by stop/start must not touch [latest]. The
                    // check and the update run under the same lock as stop/start, so they are atomic
                    // against a stop.
                    if (generation.get() != gen) return@forEachLine
                    accumulator.add(counters)
                    latest.set(accumulator.reading())
                    samples++
                    // The rate counts as live from the second sample on; its stamp is set under
                    // the same lock as the reading it dates.
                    sawAdapter = true
                    if (samples >= 2) rateAtNanos = nanoTime()
                    samples == 2
                }
                if (first) log("счётчик трафика: первые показания получены")
            }
        }
        // A superseded reader logs nothing, so a stop or restart reports no spurious end of
        // stream.
        if (generation.get() != gen) return
        val error = outcome.exceptionOrNull()
        log("счётчик трафика: поток чтения завершился после $samples снимков" +
            (error?.let { " — ${it.message}" } ?: ""))
    }

    companion object {
        /** The PowerShell command line that prints the adapter's counters once a second. */

        internal fun command(parentPid: Long): List<String> {
            val script = buildString {
                // The dollar signs are escaped so Kotlin leaves them alone and PowerShell sees its
                // own variables.
                append("\$p=").append(parentPid).append(";")
                append("\$w=[Diagnostics.Stopwatch]::StartNew();")
                append("while(\$true){")
                // Exit once the parent process is gone.
                append("if(-not (Get-Process -Id \$p -ErrorAction SilentlyContinue)){exit};")
                // A missing adapter just skips the line.
                append("\$a=Get-NetAdapterStatistics|")
                append("Where-Object{\$_.InterfaceDescription -like 'OpenDoor VPN*'}|")
                append("Select-Object -First 1;")
                // Prints three space-separated integers, the format parseCounters expects; elapsed
                // time comes from the stopwatch, not the wall clock.
                append("if(\$a){'{0} {1} {2}' -f \$a.ReceivedBytes,\$a.SentBytes,\$w.ElapsedMilliseconds};")
                append("Start-Sleep -Milliseconds 1000}")
            }
            // -NoProfile keeps profile scripts from adding output lines or delay to the start.
            return listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
        }
    }
}

/** One sampler line — `<received> <sent> <elapsedMs>` — as counters, or null. */
internal fun parseCounters(line: String): Counters? {
    // Any run of whitespace separates columns, so "1200  340 5000" gives Counters(1200, 340,
    // 5000).
    val columns = line.trim().split(Regex("\\s+"))
    if (columns.size != 3) return null
    val received = columns[0].toLongOrNull() ?: return null
    val sent = columns[1].toLongOrNull() ?: return null
    val at = columns[2].toLongOrNull() ?: return null
    // Negative values are not counters.
    if (received < 0 || sent < 0 || at < 0) return null
    return Counters(received, sent, at)
}
