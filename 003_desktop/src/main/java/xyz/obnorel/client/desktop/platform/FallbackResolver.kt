package xyz.obnorel.client.desktop.platform

import java.net.InetAddress
import java.net.UnknownHostException
import java.net.spi.InetAddressResolver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.stream.Stream

/**
 * Name resolution that hedges the system resolver with the direct path.
 *
 * The system resolver gets a head start of [hedgeMillis]. If it fails within that time, our own
 * answer is used when there is one; if it is still busy, the direct resolver is started and races
 * it. Whichever side produces an answer first wins; when one side comes up empty, the other is
 * awaited.
 */
class FallbackResolver(
    private val builtin: InetAddressResolver,
    private val hedgeMillis: Long = HEDGE_MILLIS,
    /** Where the lookups run, so the direct path can overtake the system resolver. */
    private val executor: ExecutorService = SYSTEM_LOOKUPS,
    private val direct: (String, Boolean, Boolean) -> List<InetAddress>,
) : InetAddressResolver {

    /**
     * Only UnknownHostException or an empty system answer lets the direct path answer; any other
     * system error is rethrown.
     */
    override fun lookupByName(host: String, lookupPolicy: InetAddressResolver.LookupPolicy): Stream<InetAddress> {
        // Non-eligible names run on the calling thread, with no executor and no fallback.
        if (!eligible(host)) return builtin.lookupByName(host, lookupPolicy)

        val system = try {
            // Runs off-thread so this thread can stop waiting after the head start.
            CompletableFuture.supplyAsync({ askSystem(host, lookupPolicy) }, executor)
        } catch (_: RejectedExecutionException) {
            // The executor refused the task; ask one resolver after the other instead.
            return sequential(host, lookupPolicy)
        } catch (_: OutOfMemoryError) {
            // Starting a pool thread can fail with OutOfMemoryError; both resolvers then run on
            // this thread.
            return sequential(host, lookupPolicy)
        }

        // Set by waitFor when an interrupt is swallowed, and restored in the finally block.
        var interrupted = false
        val onInterrupt = { interrupted = true }
        try {
            // The system gets a head start. If it answers as usual, we do no DNS of our own.
            when (val early = waitFor(system, hedgeMillis, onInterrupt)) {
                is Outcome.Found -> return early.addresses.stream()
                is Outcome.Failed -> {
                    // Failed within the head start. No race to run, answer now.
                    return ours(host, lookupPolicy)?.let { answeredByUs(host, it) } ?: throw early.error
                }
                is Outcome.Crashed -> throw early.error
                // Head start over with the system still busy: start the race.
                null -> {}
            }

            // Only started once the head start has run out.
            val direct = try {
                CompletableFuture.supplyAsync({ ours(host, lookupPolicy) }, executor)
            } catch (_: RejectedExecutionException) {
                // Runs the direct lookup on this thread, so the loop finds it already done.
                CompletableFuture.completedFuture(ours(host, lookupPolicy))
            }

            while (true) {
                // System checked first, so its answer wins when both are done.
                if (system.isDone) {
                    when (val outcome = system.join()) {
                        is Outcome.Found -> return outcome.addresses.stream()
                        is Outcome.Crashed -> throw outcome.error
                        is Outcome.Failed -> {
                            // The system failed, so our answer, if any, is the last chance.
                            waitFor(direct, null, onInterrupt)?.let { return answeredByUs(host, it) }
                            throw outcome.error
                        }
                    }
                }
                if (direct.isDone) {
                    // Our answer wins; without one, the system's outcome stands.
                    direct.join()?.let { return answeredByUs(host, it) }
                    // Direct came up empty, so the system is awaited with no limit.
                    when (val outcome = waitFor(system, null, onInterrupt)) {
                        is Outcome.Found -> return outcome.addresses.stream()
                        is Outcome.Failed -> throw outcome.error
                        is Outcome.Crashed -> throw outcome.error
                        null -> throw UnknownHostException(host)
                    }
                }
                // Wake the instant either side answers.
                waitFor(CompletableFuture.anyOf(system, direct), null, onInterrupt)
            }
        } finally {
            // Restore the interrupt flag swallowed while waiting, so it is never lost.
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * The plain path: the builtin resolver first, then ours if it fails. Only reached when
     * submission to the executor fails.
     */
    private fun sequential(host: String, lookupPolicy: InetAddressResolver.LookupPolicy): Stream<InetAddress> =
        try {
            // Only UnknownHostException triggers the fallback; other exceptions propagate.
            builtin.lookupByName(host, lookupPolicy)
        } catch (systemFailure: UnknownHostException) {
            ours(host, lookupPolicy)?.let { answeredByUs(host, it) } ?: throw systemFailure
        }

    /**
     * Our own answer, if we have one. `null` means nothing useful: the direct lookup threw an
     * exception or returned an empty list.
     */
    private fun ours(
        host: String,
        lookupPolicy: InetAddressResolver.LookupPolicy,
    ): List<InetAddress>? {
        val characteristics = lookupPolicy.characteristics()
        // Bit flags of the lookup policy; both may be set at once.
        val wantV4 = characteristics and InetAddressResolver.LookupPolicy.IPV4 != 0
        val wantV6 = characteristics and InetAddressResolver.LookupPolicy.IPV6 != 0
        val found = try {
            direct(host, wantV4, wantV6)
        } catch (e: Exception) {
            // Any exception means no answer; Errors still propagate.
            emptyList()
        }
        // An empty list becomes null, so callers check only for null.
        return found.ifEmpty { null }
    }

    private fun answeredByUs(host: String, found: List<InetAddress>): Stream<InetAddress> {
        FallbackDnsStats.answered.incrementAndGet()
        // A failing listener never changes the answer.
        runCatching { FallbackDnsStats.listener?.invoke(host) }
        return found.stream()
    }

    /**
     * Failed allows the fallback; Crashed is rethrown unchanged.
     */
    private sealed interface Outcome {
        class Found(val addresses: List<InetAddress>) : Outcome
        class Failed(val error: UnknownHostException) : Outcome
        class Crashed(val error: Throwable) : Outcome
    }

    private fun askSystem(host: String, lookupPolicy: InetAddressResolver.LookupPolicy): Outcome = try {
        // toList reads the whole stream on the worker thread.
        val addresses = builtin.lookupByName(host, lookupPolicy).toList()
        // An empty system answer counts as not found, so the fallback may answer.
        if (addresses.isEmpty()) Outcome.Failed(UnknownHostException(host)) else Outcome.Found(addresses)
    } catch (e: UnknownHostException) {
        Outcome.Failed(e)
    } catch (e: Throwable) {
        Outcome.Crashed(e)
    }

    /**
     * Waits for [future], optionally giving up after [millis] (null waits without a limit). An
     * interrupt resumes rather than forfeits the wait; it is reported through [onInterrupt].
     */
    private fun <T> waitFor(future: CompletableFuture<T>, millis: Long?, onInterrupt: () -> Unit): T? {
        // Example: 2000 ms gives a deadline 2_000_000_000 ns ahead.
        val deadline = millis?.let { System.nanoTime() + it * 1_000_000 }
        while (true) {
            try {
                if (deadline == null) return future.get()
                val left = deadline - System.nanoTime()
                // With the deadline passed, a result that is already finished is still returned.
                if (left <= 0) return if (future.isDone) future.get() else null
                return future.get(left, TimeUnit.NANOSECONDS)
            } catch (_: TimeoutException) {
                return null
            } catch (_: InterruptedException) {
                // The wait resumes with only the time that is left.
                onInterrupt()
            } catch (e: ExecutionException) {
                // Rethrows the task's own throwable, not the wrapper.
                throw e.cause ?: e
            }
        }
    }

    /**
     * Reverse lookups always go to the system resolver.
     */
    override fun lookupByAddress(addr: ByteArray): String = builtin.lookupByAddress(addr)

    companion object {
        /** Default head start for the system resolver before the direct resolver joins. */
        const val HEDGE_MILLIS: Long = 2_000

        /** Daemon threads so a resolver that loses the race cannot keep the JVM alive. */
        private val SYSTEM_LOOKUPS: ExecutorService = Executors.newCachedThreadPool { task ->
            Thread(task, "opendoor-system-dns").apply { isDaemon = true }
        }

        /**
         * False for local names and anything that is not a plain dotted hostname; those are left
         * to the system resolver alone.
         */
        fun eligible(host: String): Boolean {
            // Example: "Example.COM." becomes "example.com", which is eligible.
            val h = host.trimEnd('.').lowercase()
            // 253 is the longest DNS name; a name without a dot such as "printer" is excluded.
            if (h.isEmpty() || h.length > 253 || '.' !in h) return false
            if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return false
            // Labels of 1 to 63 letters, digits or hyphens, so "a_b.com" is excluded.
            if (!h.split('.').all { label ->
                    label.length in 1..63 && label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                }
            ) return false
            return true
        }
    }
}
