package xyz.obnorel.client.design

/** One option in a settings picker row. */
data class ChoiceItem(
    val id: String,
    val label: String,
    val selected: Boolean,
)
