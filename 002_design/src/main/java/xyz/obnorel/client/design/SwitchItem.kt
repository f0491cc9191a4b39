package xyz.obnorel.client.design

/**
 * One boolean setting, with an optional [warning] text.
 */
data class SwitchItem(
    val id: String,
    val title: String,
    val hint: String,
    val checked: Boolean,
    val warning: String? = null,
)
