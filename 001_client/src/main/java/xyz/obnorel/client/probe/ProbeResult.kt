package xyz.obnorel.client.probe

/**
 * Результат пробы скорости узла.
 *
 * [failure] несёт причину неуспеха для журнала.
 */
data class ProbeResult(val nodeId: String, val mbps: Double, val outcome: ProbeOutcome) {
    /**
     * Outside the constructor, so equals and copy ignore it; only module code sets it.
     */
    var failure: ProbeFailure? = null
        internal set
}
