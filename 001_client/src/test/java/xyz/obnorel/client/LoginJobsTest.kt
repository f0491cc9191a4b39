package xyz.obnorel.client

import kotlinx.coroutines.runBlocking
import xyz.obnorel.client.auth.LoginState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LoginJobsTest {
    private val token = """{"access_token":"jwt1","token_type":"bearer"}"""
    private val device = """{"device_id":7,"platform":"windows","device_token":"dt1","device_limit":3}"""

    private fun Harness.registrationAnswers() {
        panel.on(SESSION, 200 to sessionJson())
        panel.on("POST $DEVICES", 200 to device)
    }

    @Test
    fun `bot sign-in polls until confirmed then registers the device`() = runBlocking {
        val h = Harness()
        h.panel.on("POST /api/app/v1/auth/tg/start", 200 to """{"code":"abc","verify_code":"1234","ttl_seconds":60}""")
        h.panel.on("POST /api/app/v1/auth/tg/exchange", 425 to "{}", 425 to "{}", 200 to token)
        h.registrationAnswers()
        val result = h.login.signIn()
        assertEquals(LoginState.Success(subscriptionActive = true, deviceLimit = 3, successorUrl = null), result)
        assertEquals(2, h.sleeps)
        assertEquals(3, h.panel.bodies("POST /api/app/v1/auth/tg/exchange").size)
        assertEquals("Bearer jwt1", h.panel.calls.first { it.key == SESSION }.auth)
        assertEquals("jwt1", h.sessionRepo.jwt())
        assertEquals("dt1", h.sessionRepo.deviceToken())
    }

    @Test
    fun `e-mail code sign-in`() = runBlocking {
        val h = Harness()
        h.panel.on("POST /api/auth/email/request", 200 to "{}")
        h.panel.on("POST /api/auth/email/verify", 200 to token)
        h.registrationAnswers()
        assertEquals(LoginState.EmailCodeSent("a@b.c", h.now), h.login.requestEmailCode(" a@b.c "))
        assertIs<LoginState.Success>(h.login.signInWithEmailCode("a@b.c", "123456"))
        assertTrue(h.panel.bodies("POST /api/auth/email/verify").single().contains("\"code\":\"123456\""))
        assertEquals(7L, h.sessionRepo.deviceId())
    }

    @Test
    fun `device limit - unlink one device and continue`() = runBlocking {
        val h = Harness()
        h.panel.on("POST /api/auth/email/verify", 200 to token)
        h.panel.on(SESSION, 200 to sessionJson())
        h.panel.on("POST $DEVICES", 409 to "device_limit", 200 to device)
        h.panel.on("GET $DEVICES", 200 to """{"devices":[{"device_id":1,"platform":"windows"},
            {"device_id":2,"platform":"android","install_hint":"Pixel"}],"device_limit":2}""")
        h.panel.on("DELETE $DEVICES/1", 200 to "{}")
        val picker = assertIs<LoginState.DeviceLimit>(h.login.signInWithEmailCode("a@b.c", "1"))
        assertEquals(listOf(1L, 2L), picker.devices.map { it.deviceId })
        assertIs<LoginState.Success>(h.login.revokeAndContinue(1))
        assertEquals("Bearer jwt1", h.panel.calls.single { it.key == "DELETE $DEVICES/1" }.auth)
        assertEquals("dt1", h.sessionRepo.deviceToken())
    }
}
