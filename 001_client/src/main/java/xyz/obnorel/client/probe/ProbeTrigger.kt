package xyz.obnorel.client.probe

/** Причина пробы. */
enum class ProbeTrigger { FIRST_RUN, NETWORK_CHANGED, DEGRADED, CONFIRMING, INTERVAL }
