package xyz.obnorel.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.panel.PanelStub
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.auth.LoginController
import xyz.obnorel.client.auth.LoginFailure
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.cache.ConfigCache
import xyz.obnorel.client.cache.PolicyCache
import xyz.obnorel.client.diag.DiagnosticsBuffer
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.probe.DownloadSample
import xyz.obnorel.client.probe.ThroughputProbe
import xyz.obnorel.client.session.SessionRepository
import xyz.obnorel.client.state.AppState
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The jobs through the program's own ApiClient and LoginController against the panel stand-in on loopback. */
class StandInJobsTest {
    private val panels = mutableListOf<PanelStub>()

    private fun panel(deviceLimit: Int = 3) = PanelStub(deviceLimit = deviceLimit).start().also { panels += it }

    @AfterTest fun stop() = panels.forEach { it.stop() }

    /** One install of the program: its own store, the real ApiClient and LoginController. */
    private class Install(panel: PanelStub) {
        val store = MemStore()
        val sessionRepo = SessionRepository(store)
        val clock = Clock { System.currentTimeMillis() }
        val api = ApiClient(
            panel.baseUrl, HttpClient(CIO),
            deviceTokenProvider = { sessionRepo.deviceToken() },
            onTokenRefreshed = { sessionRepo.setJwt(it) },
            tokenProvider = { sessionRepo.jwt() },
        )
        val login = LoginController(api, sessionRepo, clock, "windows", "1.0", pollIntervalMillis = 50)

        suspend fun emailSignIn(panel: PanelStub, email: String): LoginState {
            login.requestEmailCode(email)
            return login.signInWithEmailCode(email, panel.lastMailCode(email)!!)
        }
    }

    @Test
    fun `bot sign-in - pending until the bot confirms, then the device is registered`() = runBlocking {
        val panel = panel()
        val app = Install(panel)
        val result = async { app.login.signIn() }
        val waiting = withTimeout(10_000) { app.login.state.first { it is LoginState.AwaitingConfirmation } }
        val code = (waiting as LoginState.AwaitingConfirmation).deepLink.substringAfter("start=app_")
        panel.confirmTelegram(code, telegramId = 4242)
        assertEquals(LoginState.Success(subscriptionActive = false, deviceLimit = 3, successorUrl = null), result.await())
        val account = panel.accountId(telegramId = 4242)!!
        assertEquals(app.sessionRepo.deviceId(), panel.devicesOf(account).single().id)
    }

    @Test
    fun `e-mail code sign-in - a wrong code is refused, the mailed one signs in, Telegram is linked`() = runBlocking {
        val panel = panel()
        val app = Install(panel)
        assertIs<LoginState.EmailCodeSent>(app.login.requestEmailCode("ann@mail.test"))
        val code = panel.lastMailCode("ann@mail.test")!!
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(LoginFailure.BAD_CODE, assertIs<LoginState.Failed>(app.login.signInWithEmailCode("ann@mail.test", wrong)).reason)
        assertIs<LoginState.Success>(app.login.signInWithEmailCode("ann@mail.test", code))

        val linking = async { app.login.linkTelegram() }
        val waiting = withTimeout(10_000) { app.login.state.first { it is LoginState.AwaitingConfirmation } }
        panel.confirmTelegram((waiting as LoginState.AwaitingConfirmation).deepLink.substringAfter("start=app_"), 77)
        assertEquals(LoginState.Linked(merged = false), linking.await())
        assertEquals(panel.accountId(email = "ann@mail.test"), panel.accountId(telegramId = 77))
    }

    @Test
    fun `device limit - the second install unlinks the first and continues, the first is then unknown`() = runBlocking {
        val panel = panel(deviceLimit = 1)
        val first = Install(panel)
        assertIs<LoginState.Success>(first.emailSignIn(panel, "bob@mail.test"))
        val second = Install(panel)
        panel.advanceClock(60) // past the panel's one code per 30 s per address
        val picker = assertIs<LoginState.DeviceLimit>(second.emailSignIn(panel, "bob@mail.test"))
        assertEquals(listOf(first.sessionRepo.deviceId()), picker.devices.map { it.deviceId })
        assertIs<LoginState.Success>(second.login.revokeAndContinue(picker.devices.single().deviceId))
        assertEquals(second.sessionRepo.deviceId(), panel.devicesOf(panel.accountId(email = "bob@mail.test")!!).single().id)
        val gone = assertFailsWith<ApiError.NotFound> { first.api.revokeDevice(first.sessionRepo.deviceId()!!) }
        assertTrue("unknown_device" in gone.detail)
    }

    @Test
    fun `an expired access token is refreshed with the device token and the call replayed`() = runBlocking {
        val panel = panel()
        val app = Install(panel)
        assertIs<LoginState.Success>(app.emailSignIn(panel, "cid@mail.test"))
        val old = app.sessionRepo.jwt()
        panel.advanceClock(2 * 3600)
        assertEquals(false, app.api.session(metered = false).subscription.active)
        assertNotEquals(old, app.sessionRepo.jwt())
    }

    @Test
    fun `connect - refused while unpaid, the node comes up once the test sets the account paid`() = runBlocking {
        val panel = panel()
        val app = Install(panel)
        assertIs<LoginState.Success>(app.emailSignIn(panel, "dan@mail.test"))
        val core = FakeCore()
        val coordinator = AppCoordinator(
            app.api, core, app.sessionRepo, ConfigCache(app.store, app.clock), PolicyCache(app.store),
            DiagnosticsBuffer(app.clock), ThroughputProbe(core) { _, _, _, _ -> DownloadSample(0, 1) },
            app.clock, Wifi, killSwitchEnabled = { false },
        )
        coordinator.onSignedIn(subscriptionActive = false, successorUrl = null)
        coordinator.connect()
        assertEquals(AppState.SignedIn, coordinator.state.value)
        assertFailsWith<ApiError.SubscriptionInactive> {
            app.api.connect("auto", app.sessionRepo.deviceToken()!!, "wifi", null, null)
        }

        panel.setPaid(panel.accountId(email = "dan@mail.test")!!)
        coordinator.connect()
        assertEquals(AppState.Connected("germany"), coordinator.state.value)
        assertEquals(listOf("germany-tcp"), core.started)
        assertEquals("127.0.0.1", coordinator.activeOutboundAddress())
    }
}
