package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import xyz.obnorel.client.design.present.TrialOffer
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.state.AppState

/**
 * Asks the backend whether the free trial is on offer. The offer is cleared first and only set
 * again once a signed-in session answers; a failed request is logged and leaves it cleared.
 */
internal suspend fun checkTrialOffer(
    trialOffer: MutableState<TrialOffer?>,
    appState: State<AppState>,
    graph: DesktopGraph,
) {
    // Cleared before the sign-in check, so a signed-out state or a failed request never shows an
    // earlier answer.
    trialOffer.value = null
    if (appState.value != AppState.SignedIn) return
    // A missing trial field counts as not available; only failure or signed-out leaves the offer
    // null.
    runCatching { graph.api.session(metered = graph.networkInfo.isMetered()) }
        .onSuccess { session ->
            trialOffer.value = TrialOffer(available = session.trial?.available == true)
        }.onFailure { t ->
            graph.log.append("trial offer unknown — ${t::class.simpleName}: ${t.message}")
        }
}

/**
 * The offer's button: starts the trial, then re-checks the tunnel and the offer. A failure is
 * logged and the offer leaves its busy state carrying TRIAL_FAILED.
 */
internal suspend fun CoroutineScope.activateTrialOffer(
    trialOffer: MutableState<TrialOffer?>,
    appState: State<AppState>,
    graph: DesktopGraph,
    tunnel: DesktopTunnel,
) {
    trialOffer.value = trialOffer.value?.copy(busy = true)
    runCatching { graph.api.activateTrial() }
        .onSuccess {
            recheckTunnel(tunnel)
            checkTrialOffer(trialOffer, appState, graph)
        }.onFailure { t ->
            graph.log.append("trial activation failed — ${t.message}")
            trialOffer.value = trialOffer.value?.copy(busy = false, error = Phrase.of(Str.TRIAL_FAILED))
        }
}
