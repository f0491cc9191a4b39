package xyz.obnorel.client.design.present

/**
 * Turns the tunnel's raw counters (byte totals plus when they were read)
 * into a [TrafficReading]: instantaneous rates plus a session total.
 *
 * A rate is only knowable from two reads, so nothing surfaces until the
 * second; any impossible delta is dropped rather than shown as a spike.
 */
internal class TrafficAccumulator {
    private var previous: Counters? = null
    private var session = 0L
    private var down = 0.0
    private var up = 0.0

    fun add(sample: Counters) {
        val last = previous
        // Stored before the checks, so a skipped interval still becomes the baseline for the next
        // one.
        previous = sample
        if (last == null) return
        val elapsed = sample.atMillis - last.atMillis
        val deltaDown = sample.received - last.received
        val deltaUp = sample.sent - last.sent
        // Negative deltas mean the counters were reset; a non-positive span
        // can't yield a rate. Such an interval is skipped and its bytes are
        // not counted.
        if (elapsed <= 0 || deltaDown < 0 || deltaUp < 0) return
        session += deltaDown + deltaUp
        // 500000 bytes over 250 ms gives 2000000 bytes per second.
        down = deltaDown * 1000.0 / elapsed
        up = deltaUp * 1000.0 / elapsed
    }

    /**
     * After a skipped interval the last valid rates are shown.
     */
    fun reading() = TrafficReading(down, up, session)
}
