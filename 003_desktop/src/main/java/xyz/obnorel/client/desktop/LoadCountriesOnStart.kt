/*
 * Hands the application scope, graph, country list state and failure flag straight to
 * loadCountries, adding no logic of its own.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import xyz.obnorel.client.selection.CountryOption

internal suspend fun loadCountriesOnStart(
    scope: ApplicationScope,
    graph: DesktopGraph,
    countries: MutableState<List<CountryOption>?>,
    countriesFailed: MutableState<Boolean>,
) {
    loadCountries(scope, graph, countries, countriesFailed)
}
