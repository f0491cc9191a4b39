package xyz.obnorel.client.desktop

import xyz.obnorel.client.state.AppState

/** Switch for the firewall block layer; currently off. */
internal const val FIREWALL_LAYER_ENABLED: Boolean = false

/**
 * The order matters: both release rules are checked before the state gate, so an engaged block is
 * released even outside Connected or Reconnecting.
 */
internal fun killSwitchActionFor(state: AppState, enabled: Boolean, engaged: Boolean): KillSwitchAction {
    // Turning the kill switch off always releases an engaged block.
    if (!enabled && engaged) return KillSwitchAction.RELEASE
    // Outside a session (Idle, SignedIn, SignedOut) an engaged block is released.
    val noConsent = state is AppState.Idle || state is AppState.SignedIn || state is AppState.SignedOut
    if (noConsent && engaged) return KillSwitchAction.RELEASE
    when {
        // Only a live or recovering tunnel may engage the block.
        state is AppState.Connected || state is AppState.Reconnecting -> {}
        else -> return KillSwitchAction.NOTHING
    }
    return when {
        // State is Connected or Reconnecting here; engaging needs the switch on and no block
        // already held.
        !enabled || engaged -> KillSwitchAction.NOTHING
        else -> KillSwitchAction.ENGAGE
    }
}

/** Firewall-layer twin of [killSwitchActionFor]: the same release rules plus a release while
    Connected; it engages only while Reconnecting. */
internal fun firewallActionFor(state: AppState, enabled: Boolean, engaged: Boolean): KillSwitchAction {
    // Same rule as the route layer: turning the kill switch off releases an engaged block.
    if (!enabled && engaged) return KillSwitchAction.RELEASE
    val noConsent = state is AppState.Idle || state is AppState.SignedIn || state is AppState.SignedOut
    if (noConsent && engaged) return KillSwitchAction.RELEASE
    // A connected tunnel releases the firewall block.
    if (state is AppState.Connected && engaged) return KillSwitchAction.RELEASE
    val rollingTransition = state is AppState.Reconnecting
    // Connecting and Connected never engage this layer; only Reconnecting with the switch on and
    // nothing held does.
    if (!rollingTransition || !enabled || engaged) return KillSwitchAction.NOTHING
    return KillSwitchAction.ENGAGE
}

/** WFP-layer form of [beliefBeforePlan]. */
internal fun wfpBeliefBeforePlan(engaged: Boolean, enabledBefore: Boolean?, enabled: Boolean): Boolean =
    beliefBeforePlan(engaged, enabledBefore, enabled)

/** A layer is still believed engaged if it was, or if it was enabled before and has just been
    disabled. */
internal fun beliefBeforePlan(engaged: Boolean, enabledBefore: Boolean?, enabled: Boolean): Boolean =
    engaged || (enabledBefore == true && !enabled)

/** A layer that is not writing only releases what it still holds. */
internal fun disabledLayerActionFor(engaged: Boolean): KillSwitchAction =
    if (engaged) KillSwitchAction.RELEASE else KillSwitchAction.NOTHING

/**
 * Example: wfpWorks true with routes engaged gives routes RELEASE, firewall NOTHING or RELEASE,
 * WFP per the state rules.
 */
internal fun killSwitchPlanFor(
    state: AppState,
    enabled: Boolean,
    routesEngaged: Boolean,
    firewallEngaged: Boolean,
    wfpEngaged: Boolean = false,
    wfpWorks: Boolean = false,
    /** Whether a TUN interface is up right now; without one the route layer only releases. */
    tunActive: Boolean = true,
): KillSwitchPlan {
    // At most one of routes and WFP writes: WFP when it works, otherwise routes over an active TUN.
    // The firewall layer only releases.
    return KillSwitchPlan(
        if (!wfpWorks && tunActive) killSwitchActionFor(state, enabled, routesEngaged)
        else disabledLayerActionFor(routesEngaged),
        disabledLayerActionFor(firewallEngaged),
        if (wfpWorks) killSwitchActionFor(state, enabled, wfpEngaged)
        else disabledLayerActionFor(wfpEngaged),
    )
}

/** Belief after a state change: entering Reconnecting clears the engaged belief. */
internal fun killSwitchBeliefOnState(engaged: Boolean, reconnecting: Boolean, wasReconnecting: Boolean): Boolean =
    if (reconnecting && !wasReconnecting) false else engaged

/** Belief after a loop tick: a drop seen since the last tick also clears the belief. */
internal fun killSwitchBeliefAfterTick(
    engaged: Boolean,
    reconnecting: Boolean,
    wasReconnecting: Boolean,
    dropSeen: Boolean,
): Boolean = if (dropSeen) false else killSwitchBeliefOnState(engaged, reconnecting, wasReconnecting)

/** A settings change needs a reconnect only while a tunnel exists: Connected or Reconnecting. */
internal fun settingNeedsReconnect(state: AppState): Boolean = when (state) {
    is AppState.Connected, is AppState.Reconnecting -> true
    // Connecting is listed as no-reconnect because no tunnel exists yet.
    AppState.Connecting, AppState.Idle, AppState.SignedIn, AppState.SignedOut -> false
}

/** Connected is probed for liveness, a tunnel coming up or recovering is held, and a state
    without a session ends it. */
internal fun loopStepFor(state: AppState): LoopStep = when (state) {
    is AppState.Connected -> LoopStep.PROBE
    is AppState.Reconnecting -> LoopStep.HOLD
    // A tunnel still coming up is held, not probed, like Reconnecting.
    AppState.Connecting -> LoopStep.HOLD
    AppState.Idle, AppState.SignedIn, AppState.SignedOut -> LoopStep.END_SESSION
}

/**
 * A disconnect requested while Connecting is held off once the tunnel has come up,
 * unless it is forced.
 */
internal fun disconnectShouldProceed(requestedFrom: AppState, now: AppState, force: Boolean = false): Boolean =
    force || requestedFrom != AppState.Connecting || now !is AppState.Connected

/**
 * Connected → Reconnecting is a loss, Reconnecting → Connected a recovery, and any other exit
 * from Reconnecting means the recovery gave up.
 */
internal fun recoveryTransition(previous: AppState, current: AppState): RecoveryTransition? = when {
    previous is AppState.Connected && current is AppState.Reconnecting -> RecoveryTransition.LOST
    // Must stay above the GAVE_UP line, which Reconnecting → Connected would also match.
    previous is AppState.Reconnecting && current is AppState.Connected -> RecoveryTransition.RECOVERED
    previous is AppState.Reconnecting && current !is AppState.Reconnecting -> RecoveryTransition.GAVE_UP
    else -> null
}
