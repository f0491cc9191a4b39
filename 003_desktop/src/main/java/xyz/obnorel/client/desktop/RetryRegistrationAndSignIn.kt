package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.auth.deviceLimitOutcomeLogLine
import xyz.obnorel.client.selection.CountryOption

/**
 * Retries device registration and, if that succeeds, finishes signing in.
 */
internal suspend fun retryRegistrationAndSignIn(
    application: ApplicationScope,
    tunnel: DesktopTunnel,
    graph: DesktopGraph,
    raiseWindow: MutableState<(() -> Unit)?>,
    countries: MutableState<List<CountryOption>?>,
    countriesFailed: MutableState<Boolean>,
) {
    // A thrown exception becomes null, so the function returns without signing in.
    val retry = runCatching { graph.login.retryRegistration() }.getOrNull()
    // Log the outcome of the retry unless it threw.
    retry?.let { graph.log.append(deviceLimitOutcomeLogLine(it)) }
    // Only Success finishes signing in; a DeviceLimit outcome here is logged but does not run the
    // device-limit handling.
    when (retry) {
        is LoginState.Success ->
            completeSignIn(application, tunnel, graph, raiseWindow, countries, countriesFailed, retry)
        else -> Unit
    }
}
