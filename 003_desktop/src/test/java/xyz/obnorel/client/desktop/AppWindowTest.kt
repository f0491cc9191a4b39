/*
 * Runs Compose UI tests of App over a real DesktopGraph and DesktopTunnel. Each test starts a
 * PanelStub and sets the API URL, a disabled system proxy and the xray path as system properties.
 * It then renders App unwindowed with an ApplicationScope whose exit does nothing, and drives or
 * waits on tunnel.state. The first test saves a session through one graph and opens a second graph
 * on the same folder to check restore and auto-connect. The second test clicks through sign-in, an
 * unpaid refusal, connecting, switching country, disconnecting and unlinking a device.
 */
package xyz.obnorel.client.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.panel.PanelStub
import xyz.obnorel.client.design.CONFIRM_ACTION_TAG
import xyz.obnorel.client.design.HOME_GLOBE_TAG
import xyz.obnorel.client.design.present.NODE_COUNTRY
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.core.XrayBinary
import xyz.obnorel.client.settings.LanguagePreference
import xyz.obnorel.client.state.AppState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The window's content over a real DesktopGraph in a temporary data folder, against the panel stand-in. */
@OptIn(ExperimentalTestApi::class)
class AppWindowTest {
    private val en = LanguageChoice.EN

    /**
     * Starts a fresh panel for each test and points the properties at it; callers clear the
     * properties again, as each finally block does.
     */
    private fun standIn() = PanelStub().start().also { panel ->
        System.setProperty(API_URL_PROPERTY, panel.baseUrl)
        System.setProperty(SYSTEM_PROXY_PROPERTY, "none")
        System.setProperty(XrayBinary.PATH_PROPERTY, "stubs/xray")
    }

    @Test
    fun `start restores the saved session and auto-connects on a network that is not trusted`() {
        val panel = standIn()
        val dir = Files.createTempDirectory("opendoor-start")
        val email = "eve@mail.test"
        // use closes the first graph before the second opens the same folder, so the second has to
        // restore the session from what was stored there.
        DesktopGraph(dir).use { first ->
            runBlocking {
                first.login.requestEmailCode(email)
                first.login.signInWithEmailCode(email, panel.lastMailCode(email)!!)
                first.settings.setAutoConnectEnabled(true)
                first.settings.setTrustedNetworks(setOf("HomeWiFi")) // off Windows no Wi-Fi name is read
            }
        }
        // Payment is set only after the first graph has closed, so the restored session is paid
        // when it connects.
        panel.setPaid(panel.accountId(email = email)!!)
        val graph = DesktopGraph(dir)
        val tunnel = DesktopTunnel(graph)
        try {
            runComposeUiTest {
                setContent { object : ApplicationScope { override fun exitApplication() {} }.App(graph, tunnel, windowed = false) }
                // Auto-connect must reach Connected within 30 s without any click, since the
                // current network is not in the trusted set.
                waitUntil(timeoutMillis = 30_000) { tunnel.state.value is AppState.Connected }
                onAllNodesWithText("Польша").onFirst().assertExists() // the countries were loaded at start
            }
        } finally {
            // Shuts the tunnel down, then stops the panel and clears the properties, even when the
            // UI test fails.
            runBlocking { tunnel.shutdown() }
            panel.stop()
            listOf(API_URL_PROPERTY, SYSTEM_PROXY_PROPERTY, XrayBinary.PATH_PROPERTY).forEach(System::clearProperty)
        }
    }

    @Test
    fun `e-mail sign-in, unpaid refusal, paid connect with the proxy hint, country switch, disconnect, unlink a device`() {
        val panel = standIn()
        val graph = DesktopGraph(Files.createTempDirectory("opendoor-app"))
        val tunnel = DesktopTunnel(graph)
        // English is chosen before rendering so the labels looked up with text(en, ...) match what
        // the window shows.
        runBlocking { graph.settings.setLanguage(LanguagePreference.ENGLISH) }
        val email = "ann@mail.test"
        try {
            runComposeUiTest {
                setContent { object : ApplicationScope { override fun exitApplication() {} }.App(graph, tunnel, windowed = false) }
                // Chooses e-mail mode, types the address, asks for a code, waits until the panel
                // has recorded it, types the code and clicks the node that both shows the sign-in
                // text and is clickable.
                onNodeWithText(text(en, Str.ACTION_EMAIL_MODE)).performClick()
                onNodeWithText(text(en, Str.LOGIN_EMAIL_LABEL)).performTextInput(email)
                onNodeWithText(text(en, Str.ACTION_SEND_CODE)).performClick()
                waitUntil(timeoutMillis = 10_000) { panel.lastMailCode(email) != null }
                onNodeWithText(text(en, Str.LOGIN_CODE_LABEL)).performTextInput(panel.lastMailCode(email)!!)
                onNode(hasText(text(en, Str.ACTION_SIGN_IN_EMAIL)) and hasClickAction()).performClick()
                waitUntil(timeoutMillis = 10_000) { tunnel.state.value == AppState.SignedIn }
                // A second install of the same account, to unlink from Settings later.
                DesktopGraph(Files.createTempDirectory("opendoor-other")).use { other ->
                    runBlocking { other.login.requestEmailCode(email); other.login.signInWithEmailCode(email, panel.lastMailCode(email)!!) }
                }

                // Unpaid, a globe click must leave the state SignedIn and show the no-subscription
                // hint; the two-second delay gives the refusal time to settle before waitForIdle.
                onNodeWithTag(HOME_GLOBE_TAG).performClick()
                runBlocking { delay(2_000) }
                waitForIdle()
                assertEquals(AppState.SignedIn, tunnel.state.value)
                onNodeWithText(text(en, Str.HOME_NO_SUBSCRIPTION_HINT)).assertExists()

                val account = panel.accountId(email = email)!!
                panel.setPaid(account)
                // Once paid, the click connects in proxy mode: the hint names graph.proxyHostPort,
                // uptime shows and two metrics read as unavailable.
                onNodeWithTag(HOME_GLOBE_TAG).performClick()
                waitUntil(timeoutMillis = 30_000) { tunnel.state.value is AppState.Connected }
                onNodeWithText(text(en, Str.PROXY_PORT_HINT, graph.proxyHostPort!!)).assertExists()
                onNodeWithText(text(en, Str.METRIC_UPTIME)).assertExists() // uptime shows in proxy mode, the other two say why not
                onAllNodesWithText(text(en, Str.METRIC_PROXY_UNAVAILABLE)).assertCountEquals(2)

                val from = assertIs<AppState.Connected>(tunnel.state.value).nodeId
                // The target is whichever of poland and denmark is not current, so the click
                // always changes node.
                val to = if (from == "poland") "denmark" else "poland"
                onNodeWithText(NODE_COUNTRY.getValue(to)).performScrollTo().performClick()
                waitUntil(timeoutMillis = 30_000) { (tunnel.state.value as? AppState.Connected)?.nodeId == to }

                // A second globe click disconnects.
                onNodeWithTag(HOME_GLOBE_TAG).performScrollTo().performClick()
                waitUntil(timeoutMillis = 15_000) { tunnel.state.value !is AppState.Connected }

                onNode(hasText(text(en, Str.ACTION_SETTINGS)) and hasClickAction()).performScrollTo().performClick()
                // Waits for the device list to show a revoke action; runCatching turns a missing
                // node into false so waitUntil keeps polling.
                waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText(text(en, Str.ACTION_REVOKE_DEVICE)).assertExists() }.isSuccess }
                onNodeWithText(text(en, Str.ACTION_REVOKE_DEVICE)).performScrollTo().performClick()
                onNodeWithTag(CONFIRM_ACTION_TAG).performClick()
                // Revoking through the confirm dialog must leave one device, the one whose id this
                // graph's session holds.
                waitUntil(timeoutMillis = 10_000) { panel.devicesOf(account).size == 1 }
                assertEquals(runBlocking { graph.session.deviceId() }, panel.devicesOf(account).single().id)
            }
        } finally {
            runBlocking { tunnel.shutdown() }
            // This graph was not opened with use, so it is closed here explicitly.
            graph.close()
            panel.stop()
            listOf(API_URL_PROPERTY, SYSTEM_PROXY_PROPERTY, XrayBinary.PATH_PROPERTY).forEach(System::clearProperty)
        }
    }
}
