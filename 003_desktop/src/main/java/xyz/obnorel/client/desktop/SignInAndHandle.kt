package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.selection.CountryOption

/**
 * Starts a sign-in and reacts to its result: on success the sign-in is completed,
 * on a device-limit outcome the device-limit handling runs, anything else is ignored.
 */
internal suspend fun signInAndHandle(
    application: ApplicationScope,
    tunnel: DesktopTunnel,
    graph: DesktopGraph,
    raiseWindow: MutableState<(() -> Unit)?>,
    countries: MutableState<List<CountryOption>?>,
    countriesFailed: MutableState<Boolean>,
) {
    // Exceptions from signIn are not caught here and reach the caller; only Success and
    // DeviceLimit get handling.
    when (val loginState = graph.login.signIn()) {
        is LoginState.Success -> completeSignIn(
            application, tunnel, graph, raiseWindow, countries, countriesFailed, loginState,
        )
        is LoginState.DeviceLimit -> onDeviceLimitShown(graph, raiseWindow, loginState)
        else -> Unit
    }
}
