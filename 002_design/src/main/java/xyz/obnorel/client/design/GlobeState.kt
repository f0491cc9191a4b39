package xyz.obnorel.client.design

/** Состояние подключения, которое показывает глобус. */
enum class GlobeState {
    /**
     * Declaration order fixes ordinals, so reordering changes ordinal and compareTo results.
     */
    IDLE,
    CONNECTING,
    CONNECTED,
}
