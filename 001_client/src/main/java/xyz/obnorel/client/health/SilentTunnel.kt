package xyz.obnorel.client.health

import xyz.obnorel.client.platform.TrafficRate

/**
 * Watches for a tunnel that went silently dead.
 *
 * There are two independent gates: the tunnel has to be quiet for
 * [SilenceConfig.silenceBeforeCheckMillis] *and* fail [SilenceConfig.failuresBeforeDrop] probes in a
 * row before we act on it.
 */
fun observeTraffic(state: SilenceState, rate: TrafficRate?, nowMillis: Long, config: SilenceConfig): SilenceDecision =
    if (rate == null) {
        // A null reading must never trigger an audit, let alone a tear-down.
        SilenceDecision(verify = false, state = state)
    } else if (rate.receivedBytesPerSecond > config.quietBytesPerSecond) {
        // Any traffic above the quiet threshold clears the silence clock, the check timing and the
        // failure count.
        SilenceDecision(verify = false, state = SilenceState())
    } else {
        // The first quiet reading starts the silence clock, so silentFor is zero then.
        val silentSince = state.silentSinceMillis ?: nowMillis
        val silentFor = nowMillis - silentSince

        if (silentFor < config.silenceBeforeCheckMillis) {
            SilenceDecision(verify = false, state = state.copy(silentSinceMillis = silentSince))
        } else {
            // The tunnel has been quiet for long enough to be worth checking.
            val lastCheck = state.lastCheckMillis
            // Audits are spaced out. For example, with the last check at 10000 and an interval of
            // 30000, the next one is due at 40000.
            val checkDue = lastCheck == null || nowMillis - lastCheck >= config.recheckIntervalMillis

            SilenceDecision(
                verify = checkDue,
                state = state.copy(
                    silentSinceMillis = silentSince,
                    lastCheckMillis = if (checkDue) nowMillis else lastCheck,
                ),
            )
        }
    }

fun afterCheck(state: SilenceState, reachable: Boolean, config: SilenceConfig): CheckOutcome =
    if (reachable) {
        // Still alive; the failure count starts over.
        CheckOutcome(declareDead = false, state = state.copy(failedChecks = 0))
    } else {
        // Only consecutive misses count, because a reachable check resets the count to zero. With
        // failuresBeforeDrop 3, the third miss drops.
        val failed = state.failedChecks + 1
        CheckOutcome(declareDead = failed >= config.failuresBeforeDrop, state = state.copy(failedChecks = failed))
    }
