package xyz.obnorel.client.design

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import xyz.obnorel.client.api.DeviceDto
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class LoginScreenTest {
    private val en = LanguageChoice.EN
    private fun t(key: Str) = text(en, key)

    @Test
    fun botSignInShowsVerifyCodeAndQrOfTheDeepLink() {
        val link = "https://t.me/opendoor_bot?start=abc"
        var encoded: String? = null
        runComposeUiTest {
                setContent {
                    LoginScreen(
                        en, LoginState.AwaitingConfirmation("4821", link, 90), {}, {}, {}, { _, _ -> }, {},
                        GuestState.OFF, {}, {}, {}, {},
                        encodeQr = { encoded = it; QrMatrix(1, booleanArrayOf(true)) },
                    )
                }
                onNodeWithText("4821").assertExists()
                onNodeWithTag("login-qr").assertExists()
                assertEquals(qrPayloadFor(link), encoded)
        }
    }

    @Test
    fun emailFormSendsCodeThenSignsInWithIt() {
        runComposeUiTest {
            val state = mutableStateOf<LoginState>(LoginState.Idle)
            val calls = mutableListOf<String>()
            setContent {
                LoginScreen(
                    en, state.value, {}, {}, { calls += "send $it" }, { e, c -> calls += "code $e $c" }, {},
                    GuestState.OFF, {}, {}, {}, {},
                )
            }
            onNodeWithText(t(Str.ACTION_EMAIL_MODE)).performClick()
            onNode(hasSetTextAction()).performTextInput("me@mail.org")
            onNodeWithText(t(Str.ACTION_SEND_CODE)).performClick()
            state.value = LoginState.EmailCodeSent("me@mail.org", sentAtMillis = 1L)
            waitForIdle()
            onNode(hasSetTextAction()).performTextInput("123456")
            onNode(hasText(t(Str.ACTION_SIGN_IN_EMAIL)) and hasClickAction()).performClick()
            assertEquals(listOf("send me@mail.org", "code me@mail.org 123456"), calls)
        }
    }

    @Test
    fun deviceLimitRevokeGoesThroughConfirmDialog() {
        runComposeUiTest {
            val devices = (1L..4L).map { DeviceDto(deviceId = it, platform = "windows", installHint = "PC $it", lastSeenAt = null) }
            val revoked = mutableListOf<Long>()
            setContent {
                LoginScreen(
                    en, LoginState.DeviceLimit(devices, deviceLimit = 3), {}, {}, {}, { _, _ -> }, {},
                    GuestState.OFF, {}, { revoked += it }, {}, {},
                )
            }
            onAllNodesWithText(t(Str.ACTION_REVOKE_DEVICE))[1].performClick()
            assertEquals(emptyList<Long>(), revoked)
            onNodeWithTag(CONFIRM_ACTION_TAG).performClick()
            assertEquals(listOf(2L), revoked)
            onNodeWithTag(CONFIRM_ACTION_TAG).assertDoesNotExist()
        }
    }
}
