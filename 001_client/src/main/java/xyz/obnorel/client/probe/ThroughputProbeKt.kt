@file:JvmName("ThroughputProbeKt")

package xyz.obnorel.client.probe

import xyz.obnorel.client.diag.ProbeFailureReason

/**
 * HTTP errors keep their status code; every other error maps to UNKNOWN.
 */
fun defaultProbeFailure(error: Throwable): ProbeFailure =
    if (error is ProbeHttpException) ProbeFailure(ProbeFailureReason.HTTP_STATUS, error.status)
    else ProbeFailure(ProbeFailureReason.UNKNOWN)
