package xyz.obnorel.client.desktop.service

/** Outcome of a single connect attempt. */
enum class PipeAttempt {
    OPENED,

    /**
     * BUSY and ABSENT have separate retry budgets in PipePatience.
     */
    BUSY,

    ABSENT,

    FAILED,
}
