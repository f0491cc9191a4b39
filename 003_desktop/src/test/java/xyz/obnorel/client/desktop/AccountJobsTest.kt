/*
 * Drives account flows end to end. A PanelStub HTTP server is started, system properties point the
 * API at it, turn the system proxy off and name the xray binary, and then a DesktopGraph in a
 * temporary folder gets a DesktopTunnel over it. Each test signs in through graph.login followed
 * by completeSignIn. It then checks trial offers, connecting with its notice, mode change,
 * diagnostics saving, sign-out, Telegram linking or guest access through the states held by tunnel
 * and graph.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.panel.PanelStub
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.GuestState
import xyz.obnorel.client.design.present.TrialOffer
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.desktop.core.TunRefusal
import xyz.obnorel.client.desktop.core.TunnelMode
import xyz.obnorel.client.desktop.core.XrayBinary
import xyz.obnorel.client.desktop.ui.noticeLines
import xyz.obnorel.client.desktop.ui.offerFor
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.state.AppState
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Account jobs through a real DesktopGraph and DesktopTunnel, called as the window calls them, against the panel stand-in. */
class AccountJobsTest {
    private val en = LanguageChoice.EN
    private val panel = PanelStub().start()

    /**
     * Kotlin runs initializers in textual order. This block therefore runs after panel exists and
     * before graph and tunnel are built, so all three properties are already set when they are
     * constructed.
     */
    init {
        System.setProperty(API_URL_PROPERTY, panel.baseUrl)
        System.setProperty(SYSTEM_PROXY_PROPERTY, "none")
        System.setProperty(XrayBinary.PATH_PROPERTY, "stubs/xray")
    }

    private val graph = DesktopGraph(Files.createTempDirectory("opendoor-account"))
    private val tunnel = DesktopTunnel(graph)
    /**
     * A read-only State view for helpers that take a Compose State; each read returns
     * tunnel.state's current value rather than a snapshot.
     */
    private val state = object : State<AppState> { override val value get() = tunnel.state.value }

    /**
     * Runs after every test: it shuts the tunnel down, stops the panel and clears the three
     * properties so later tests do not inherit them.
     */
    @AfterTest fun stop() {
        runBlocking { tunnel.shutdown() }
        panel.stop()
        listOf(API_URL_PROPERTY, SYSTEM_PROXY_PROPERTY, XrayBinary.PATH_PROPERTY).forEach(System::clearProperty)
    }

    /** The login screen's e-mail sign-in, handed on as the window hands on a success. */
    private suspend fun signIn(email: String): Long {
        graph.login.requestEmailCode(email)
        // lastMailCode returns the code the panel recorded for this address. assertIs fails the
        // test unless sign-in returned Success, and otherwise hands that Success on.
        val success = assertIs<LoginState.Success>(graph.login.signInWithEmailCode(email, panel.lastMailCode(email)!!))
        // exitApplication does nothing, so no call made inside completeSignIn can end the test
        // run.
        val app = object : ApplicationScope { override fun exitApplication() {} }
        completeSignIn(app, tunnel, graph, mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), success)
        // Returns the panel's id for the account, which tests pass to setPaid or setTrialEligible.
        return panel.accountId(email = email)!!
    }

    @Test
    fun `trial - offered once the panel offers it, a refused activation says so, activation re-checks the subscription, news reach the badge`() = runBlocking {
        val account = signIn("tia@mail.test")
        val offer = mutableStateOf<TrialOffer?>(null)
        // Right after sign-in the panel makes no offer, so the check yields available = false.
        checkTrialOffer(offer, state, graph)
        assertEquals(TrialOffer(available = false), offer.value)
        offer.value = TrialOffer(available = true) // an offer the panel no longer makes: the activation is refused
        // A refused activation keeps the offer available but attaches TRIAL_FAILED, which offerFor
        // renders as the error line.
        activateTrialOffer(offer, state, graph, tunnel)
        assertEquals(TrialOffer(available = true, error = Phrase.of(Str.TRIAL_FAILED)), offer.value)
        assertEquals(text(en, Str.TRIAL_FAILED), offerFor(en, state.value, offer.value)?.error)
        // Once the account is eligible, a re-check turns the offer into the start-trial action.
        panel.setTrialEligible(account)
        checkTrialOffer(offer, state, graph)
        assertEquals(text(en, Str.ACTION_START_TRIAL), offerFor(en, state.value, offer.value)?.action)

        // A successful activation clears the offer and leaves the tunnel Idle with an expiry date
        // read in. For these arguments, channelBadgeFor over the loaded news returns 1.
        activateTrialOffer(offer, state, graph, tunnel)
        assertEquals(AppState.Idle, tunnel.state.value)
        assertNull(offer.value)
        assertNotNull(tunnel.subscriptionExpiresAt.value)
        assertEquals(1, channelBadgeFor(assertNotNull(tunnel.news.value), visited = true, lastSeenPostId = 1))
    }

    @Test
    fun `connect falls back to system-proxy mode with its notice, a mode change reconnects, the report is saved, sign-out ends it`() = runBlocking {
        panel.setPaid(signIn("rex@mail.test"))
        // The test expects connect to refuse TUN with NOT_WINDOWS and to reach germany through the
        // system proxy. The refusal's text must be among noticeLines while connected.
        tunnel.connect()
        assertEquals(AppState.Connected("germany"), tunnel.state.value)
        val notice = assertNotNull(tunnel.notice.value)
        assertEquals(TunnelMode.SYSTEM_PROXY, notice.mode)
        assertEquals(TunRefusal.NOT_WINDOWS, notice.refusal)
        assertTrue(text(en, Str.TUN_REFUSED_NOT_WINDOWS, notice.refusalDetail) in noticeLines(en, notice, connected = true))
        // A mode with nothing to reorder on the live node reconnects, as Home's mode choice does.
        graph.settings.setConnectionMode(ConnectionMode.STEADY)
        // The first step must not reconnect on its own: either the state needs no reconnect or
        // applyConnectionMode returns false. The explicit reconnectForSetting then reconnects and
        // lands on germany again.
        assertFalse(settingNeedsReconnect(tunnel.state.value) && graph.coordinator.applyConnectionMode())
        assertTrue(tunnel.reconnectForSetting("mode"))
        assertEquals(AppState.Connected("germany"), tunnel.state.value)

        // The report must name the active node, contain platform=windows and fullTunnel=true, and
        // span more than one line.
        val report = diagnosticsReport(graph)
        assertTrue("activeNodeId=germany" in report && "platform=windows" in report && "fullTunnel=true" in report, report)
        assertTrue(report.lines().size > 1, report)
        // user.home is pointed at a folder inside the data directory so the saved file can be read
        // back. The finally block restores it even if saving throws.
        val home = System.getProperty("user.home")
        val visible = Files.createDirectories(graph.dataDir.resolve("home"))
        val saved = mutableStateOf<Phrase?>(null)
        System.setProperty("user.home", visible.toString()) // the last visible folder off Windows
        try {
            saveDiagnosticsReport(graph, report, text(en, Str.REPORT_FILE_NAME) + ".txt", saved)
        } finally {
            System.setProperty("user.home", home)
        }
        // The file takes its name from REPORT_FILE_NAME plus ".txt" under that home, and saved
        // receives REPORT_SAVED with the file's path.
        val file = visible.resolve(text(en, Str.REPORT_FILE_NAME) + ".txt")
        assertEquals(report, Files.readString(file))
        assertEquals(Phrase.of(Str.REPORT_SAVED, file), saved.value)

        // Sign-out through the Settings helper must set SignedOut, drop the JWT, stop the core and
        // forget the expiry that was present before.
        assertNotNull(tunnel.subscriptionExpiresAt.value)
        signOutFromSettings(tunnel::signOut)
        assertEquals(AppState.SignedOut, tunnel.state.value)
        assertNull(graph.session.jwt())
        assertFalse(graph.desktopCore.isRunning())
        assertNull(tunnel.subscriptionExpiresAt.value)
    }

    /** Settings' Link Telegram, confirmed by the bot stand-in as [telegramId]. */
    private suspend fun CoroutineScope.linkTelegram(telegramId: Long): Phrase? {
        // Linking runs in async so this coroutine can answer the confirmation while the link
        // waits; the lambda passed does nothing.
        val linking = async { linkTelegramFromSettings(graph, tunnel) {} }
        // Waits up to 10 s for the login state to reach AwaitingConfirmation, which exposes the
        // deep link.
        val waiting = withTimeout(10_000) { graph.login.state.first { it is LoginState.AwaitingConfirmation } }
        // The text after "start=app_" in the deep link is what the panel confirms for telegramId.
        panel.confirmTelegram((waiting as LoginState.AwaitingConfirmation).deepLink.substringAfter("start=app_"), telegramId)
        return linking.await()
    }

    @Test
    fun `linking the Telegram of another account tells the merge and re-reads the subscription that moved in`() = runBlocking {
        // The first, paid account links id 99 and gets the plain success phrase.
        panel.setPaid(signIn("bob@mail.test"))
        assertEquals(Phrase.of(Str.LINK_TELEGRAM_OK), linkTelegram(99))
        signOutFromSettings(tunnel::signOut)
        signIn("alice@mail.test")
        assertEquals(AppState.SignedIn, tunnel.state.value)
        // The second, unpaid account (state SignedIn) links the same id and gets the merge phrase
        // naming the first account's address.
        assertEquals(Phrase.of(Str.LINK_TELEGRAM_MERGED_NAMED, "bob@mail.test"), linkTelegram(99))
        // The paid subscription that moved in is re-read, so an expiry appears and the state rises
        // from SignedIn to Idle.
        assertNotNull(tunnel.subscriptionExpiresAt.value)
        assertEquals(AppState.Idle, tunnel.state.value)
    }

    @Test
    fun `guest access brings up a Telegram-only tunnel without an account`() = runBlocking {
        // Guest access needs no sign-in: enabling it sets ON and starts the core, and disable
        // turns both off.
        enableGuest(graph)
        assertEquals(GuestState.ON, graph.guest.state.value)
        assertTrue(graph.desktopCore.isRunning())
        graph.guest.disable()
        assertEquals(GuestState.OFF, graph.guest.state.value)
        assertFalse(graph.desktopCore.isRunning())
    }
}
