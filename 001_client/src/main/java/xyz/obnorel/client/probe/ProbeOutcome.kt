package xyz.obnorel.client.probe

/** Исход пробы узла. */
enum class ProbeOutcome { OK, FAILED, TIMEOUT }
