package xyz.obnorel.client.design

/**
 * State of the kill switch toggle: whether it is on, its label, and optional hint and warning lines.
 */
data class KillSwitch(
    val enabled: Boolean,
    val label: String,
    val hint: String? = null,
    val warning: String? = null,
)
