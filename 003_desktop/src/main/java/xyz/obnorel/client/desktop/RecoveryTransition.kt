package xyz.obnorel.client.desktop

/** Edges between connection states that recovery reacts to. */
enum class RecoveryTransition {
    LOST, RECOVERED, GAVE_UP,
}
