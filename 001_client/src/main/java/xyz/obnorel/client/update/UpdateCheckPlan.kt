package xyz.obnorel.client.update

/**
 * The next background update-check delay plus the retry budget to carry into it.
 * [retriesUsed] counts CONSECUTIVE failed checks since the last success — it is the
 * state the caller keeps between ticks to enforce the bounded-retry policy.
 */
data class UpdateCheckPlan(val delayMillis: Long, val retriesUsed: Int)
