/*
 * Runs once login produces a result. completeSignIn passes the subscription state to the tunnel,
 * raises the window, then fills the country list. loadCountries writes three things: the countries
 * and countriesFailed states, and the whitelist country, which goes both onto graph and into
 * settings. raiseWindow holds an optional callback, and while it is null nothing is raised.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.auth.deviceLimitLogLine
import xyz.obnorel.client.design.present.countryNameOf
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.selection.CountryOption

/** Hands a finished sign-in to the tunnel, raises the window and loads the countries. */
internal suspend fun completeSignIn(
    application: ApplicationScope,
    tunnel: DesktopTunnel,
    graph: DesktopGraph,
    raiseWindow: MutableState<(() -> Unit)?>,
    countries: MutableState<List<CountryOption>?>,
    countriesFailed: MutableState<Boolean>,
    success: LoginState.Success,
) {
    // The tunnel is told about the subscription before the country request suspends, so it does
    // not wait on the panel.
    tunnel.onSignedIn(success.subscriptionActive, success.successorUrl)
    raiseWindow.value?.invoke()
    // The request's outcome never escapes as an exception; it ends up in countries or
    // countriesFailed.
    loadCountries(application, graph, countries, countriesFailed)
}

/** The device list is on screen: log it and bring the window forward. */
internal fun onDeviceLimitShown(graph: DesktopGraph, raiseWindow: MutableState<(() -> Unit)?>, state: LoginState.DeviceLimit) {
    graph.log.append(deviceLimitLogLine(state))
    raiseWindow.value?.invoke()
}

/** Fills [countries] from the panel and remembers the whitelist entry; a failure sets [countriesFailed]. */
internal suspend fun loadCountries(
    application: ApplicationScope,
    graph: DesktopGraph,
    countries: MutableState<List<CountryOption>?>,
    countriesFailed: MutableState<Boolean>,
) {
    runCatching { graph.coordinator.countries() }
        .onSuccess { list ->
            countries.value = list
            // This clears a flag left by an earlier failed load, so a successful retry removes the
            // error state.
            countriesFailed.value = false
            // The first option flagged whitelistEntry wins. If no option is flagged, or the list
            // is empty, null is stored and also written to settings.
            graph.whitelistCountryName = list.firstOrNull { it.whitelistEntry }?.country
            graph.settings.setWhitelistCountry(graph.whitelistCountryName)
        }
        .onFailure {
            countriesFailed.value = true
            // The message is always built in English, whatever the interface language, so log
            // lines read alike.
            graph.log.append("${text(LanguageChoice.EN, Str.COUNTRY_LOAD_FAILED)} — ${it::class.simpleName}: ${it.message}")
        }
}

/** The node's country, or its id when the map does not know it. */
internal fun nodeLabel(nodeId: String): String = countryNameOf(nodeId, emptyList()) ?: nodeId
