package xyz.obnorel.client.core

/**
 * A classified core failure in two parts.
 *
 * [kind] is the stable, presentable category of the failure.
 *
 * [detail] is free-form text describing what went wrong; it may be blank.
 */
data class CoreFailure(
    val kind: CoreFailureKind,
    val detail: String,
) {
    /**
     * One log line worth of it: the kind name, followed by the detail when it is not blank.
     */
    fun asLogLine(): String = if (detail.isBlank()) kind.name else "${kind.name}: $detail"
}
