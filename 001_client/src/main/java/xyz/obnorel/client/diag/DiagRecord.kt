package xyz.obnorel.client.diag

/** One buffered event plus when it was recorded. */
data class DiagRecord(
    val atMillis: Long,
    val event: DiagEvent,
)
