package xyz.obnorel.client.desktop

/**
 * Poll interval of the wake check, in milliseconds.
 */
internal const val WAKE_POLL_MILLIS = 5_000L

/* A pause this much longer than the poll means the machine slept inside it. */
internal const val WAKE_GAP_THRESHOLD_MILLIS = 30_000L

/* How long one frame clock sample runs, in nanoseconds. */
internal const val FRAME_SAMPLE_NANOS = 2_000_000_000L

/*
 * The median of the frame intervals in milliseconds, or null when there are none. The median rather than
 * the mean, so one long pause cannot mask the numbers around it.
 */
internal fun medianFrameMillis(intervalsNanos: List<Long>): Double? {
    // No intervals means no median.
    if (intervalsNanos.isEmpty()) return null
    val sorted = intervalsNanos.sorted()
    val mid = sorted.size / 2
    // With an even count the two middle values are averaged: 16_000_000 and 18_000_000 nanoseconds
    // give 17.0 ms.
    val nanos = if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2.0 else sorted[mid].toDouble()
    return nanos / 1e6
}

/*
 * How late the loop woke, or null while that lateness stays below the threshold.
 */
internal fun wakeGapMillis(
    expectedMillis: Long,
    actualMillis: Long,
    thresholdMillis: Long = WAKE_GAP_THRESHOLD_MILLIS,
): Long? = (actualMillis - expectedMillis).takeIf { it >= thresholdMillis }
