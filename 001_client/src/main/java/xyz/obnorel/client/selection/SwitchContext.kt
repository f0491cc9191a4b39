package xyz.obnorel.client.selection

/**
 * Snapshot of the current selection state; every time field is in milliseconds.
 */
data class SwitchContext(
    val activeNodeId: String?,
    val activeMbps: Double,
    val lastSwitchAtMillis: Long,
    val nowMillis: Long,
    val trafficActive: Boolean,
    val consecutiveBetterSamples: Int,
    /** Последний подтверждённый лучший нод. */
    val confirmedNodeId: String? = null,
    /** Сколько уже действует текущий выбор; по умолчанию 0. */
    val activeAgeMillis: Long = 0L,
    /** Хост текущего нода или null. */
    val activeNode: String? = null
)
