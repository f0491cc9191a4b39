package xyz.obnorel.client.update

// ------------------------------------------------------------------
// Background update-check scheduling policy (shared, platform-agnostic).
// ------------------------------------------------------------------

/** Background periodic check interval: one poll every 6 hours. */
const val UPDATE_CHECK_INTERVAL_MILLIS: Long = 6L * 60 * 60 * 1_000L

/** Retry delay after a failed background check (3 min). */
const val UPDATE_RETRY_MILLIS: Long = 3L * 60 * 1_000L

/** Maximum consecutive retries before falling back to the normal schedule. */
const val UPDATE_RETRY_MAX: Int = 2

/** On foreground resume, only re-check if at least this long has passed since the last
 *  check (2 min). */
const val WAKE_RECHECK_MIN_GAP_MILLIS: Long = 2L * 60 * 1_000L

/** Settle delay after foreground resume before re-checking. */
const val WAKE_RECHECK_DELAY_MILLIS: Long = 30L * 1_000L

/** Pure: should foregrounding be followed by a re-check, given how long since the last? */
fun shouldRecheckAfterWake(gapMillis: Long): Boolean =
    gapMillis >= WAKE_RECHECK_MIN_GAP_MILLIS

/**
 * Decides the next background check's initial delay from the result of the one just run,
 * enforcing a bounded retry: after a failure, retry after [UPDATE_RETRY_MILLIS] up to
 * [UPDATE_RETRY_MAX] consecutive times, then resume the normal [UPDATE_CHECK_INTERVAL_MILLIS]
 * schedule (carrying `retriesUsed == 0` forward so the next failure starts a fresh budget).
 * A reached check (even one that found no update) resets the budget and stays on the interval.
 */
fun nextUpdateCheckDelay(reached: Boolean, retriesUsed: Int): UpdateCheckPlan =
    when {
        // A reached check resets the budget even after failures, so retries only count an unbroken
        // run of failures.
        reached -> UpdateCheckPlan(UPDATE_CHECK_INTERVAL_MILLIS, retriesUsed = 0)
        // Starting from 0, the first failure gives 3 min with 1, the second 3 min with 2, and the
        // third 6 h with 0. The fourth then starts a fresh budget.
        retriesUsed < UPDATE_RETRY_MAX -> UpdateCheckPlan(UPDATE_RETRY_MILLIS, retriesUsed + 1)
        else -> UpdateCheckPlan(UPDATE_CHECK_INTERVAL_MILLIS, retriesUsed = 0)
    }
