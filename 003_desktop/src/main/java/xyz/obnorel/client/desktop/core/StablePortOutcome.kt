package xyz.obnorel.client.desktop.core

/** Итог выбора портов при запуске. */
data class StablePortOutcome(
    val httpPort: Int,
    val socksPort: Int,
    /** Порты выбраны заново, а не взяты желаемые. */
    val changed: Boolean,
)
