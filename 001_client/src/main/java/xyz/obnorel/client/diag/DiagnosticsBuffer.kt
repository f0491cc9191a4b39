package xyz.obnorel.client.diag

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.platform.Clock

/**
 * The bounded, memory-only diagnostics ring. Events are fed in via `record()` and read back in
 * order via `snapshot()`.
 *
 * - **Bounded, split rings:** at most [capacity] measurement records (probe and switch outcomes)
 *   plus [courseCapacity] course records. Measurements age out among measurements, so they never
 *   evict course records. [clear] drops measurements and keeps only the app version markers of the
 *   course record.
 * - **Thread-safe:** `record()`, `snapshot()` and `clear()` all go through a single `Mutex`.
 * - **Injectable [Clock]:** `atMillis` is stamped from the injected clock.
 */
class DiagnosticsBuffer(
    private val clock: Clock,
    private val capacity: Int = 200,
    private val courseCapacity: Int = capacity,
) {
    init {
        // A zero cap would call removeFirst on an empty ring and throw.
        require(capacity > 0) { "capacity must be positive, got $capacity" }
        require(courseCapacity > 0) { "courseCapacity must be positive, got $courseCapacity" }
    }

    private val mutex = Mutex()

    // Each entry carries its insertion sequence so snapshot() can interleave the two rings back
    // into one chronological timeline — atMillis can tie within a millisecond.
    private var sequence = 0L
    private val measurements = ArrayDeque<Pair<Long, DiagRecord>>()
    private val course = ArrayDeque<Pair<Long, DiagRecord>>()

    /** Stamp [event] with the current time and store it, evicting the oldest past its ring's cap. */
    suspend fun record(event: DiagEvent) = mutex.withLock {
        val ring = if (event.isMeasurement) measurements else course
        // Evict before adding so a full ring stays at its cap, e.g. 200 records stay 200.
        if (ring.size >= if (event.isMeasurement) capacity else courseCapacity) ring.removeFirst()
        ring.addLast(sequence++ to DiagRecord(atMillis = clock.nowMillis(), event = event))
    }

    /** The buffered records in the order they happened. */
    suspend fun snapshot(): List<DiagRecord> = mutex.withLock {
        (measurements + course).sortedBy { it.first }.map { it.second }
    }

    /**
     * Forget the measurement history and every course record except the app version markers.
     *
     * Returns whether any version markers were kept.
     */
    suspend fun clear(): Boolean = mutex.withLock {
        measurements.clear()
        // Copy the markers out before clearing; they keep their old sequence numbers, and since
        // sequence is never reset, they still sort before anything recorded later.
        val versions = course.filter { it.second.event is DiagEvent.AppVersionChanged }
        course.clear()
        // addAll returns whether the deque changed, so this is false exactly when no version
        // marker survived.
        course.addAll(versions)
    }
}

/**
 * Whether this event is a measurement (probe and switch outcomes), which picks its ring; every other
 * event is course of action.
 */
private val DiagEvent.isMeasurement: Boolean
    get() = when (this) {
        is DiagEvent.ProbeCompleted,
        is DiagEvent.ProbeFailed,
        is DiagEvent.SwitchPerformed,
        is DiagEvent.SwitchDeclined,
        -> true
        else -> false
    }
