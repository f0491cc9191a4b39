package xyz.obnorel.client.api

/**
 * Spacing policy for an automatic reconnect: how many [attempts] to make and the per-attempt
 * wait ([backoffFor]) before each one.
 */
data class ReconnectPolicy(val attempts: Int, val backoffMillis: List<Long>) {
    /**
     * Wait before 0-based [attempt]: the list value, with the last entry repeated once the list
     * is exhausted; 0 when the list is empty.
     */
    fun backoffFor(attempt: Int): Long =
        if (backoffMillis.isEmpty()) 0L
        else backoffMillis[minOf(attempt, backoffMillis.lastIndex)]

    /**
     * NONE pairs zero attempts with an empty backoff list, so backoffFor returns 0 for any attempt
     * index.
     */
    companion object {
        /** No automatic reconnect. */
        val NONE = ReconnectPolicy(attempts = 0, backoffMillis = emptyList())
    }
}
