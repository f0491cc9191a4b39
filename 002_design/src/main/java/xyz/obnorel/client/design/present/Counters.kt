package xyz.obnorel.client.design.present

/**
 * Last traffic counters and the time they were taken.
 */
data class Counters(val received: Long, val sent: Long, val atMillis: Long)
