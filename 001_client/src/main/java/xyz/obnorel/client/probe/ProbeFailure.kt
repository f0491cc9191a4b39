package xyz.obnorel.client.probe

import xyz.obnorel.client.diag.ProbeFailureReason

/** Причина неудачной пробы и HTTP-код, когда он известен. */
data class ProbeFailure(
    val reason: ProbeFailureReason,
    val httpStatus: Int? = null,
)
