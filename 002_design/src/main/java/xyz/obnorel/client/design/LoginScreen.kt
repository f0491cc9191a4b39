package xyz.obnorel.client.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.core.telegramAppUri
import xyz.obnorel.client.design.present.deviceLimitBlock
import xyz.obnorel.client.design.strings.LanguageChoice

val SPLASH_HEIGHT: Dp = 176.dp

// Minimum window size for showing the splash.
val SPLASH_MIN_WIDTH: Dp = 820.dp

val SPLASH_MIN_HEIGHT: Dp = 480.dp

const val RESEND_COOLDOWN_SECONDS = 60

// Prefers the Telegram app URI when the link has one; otherwise the link itself.
fun qrPayloadFor(deepLink: String): String =
    telegramAppUri(deepLink) ?: deepLink

@Composable
fun LoginScreen(
    language: LanguageChoice,
    state: LoginState,
    onSignIn: () -> Unit,
    onOpenBot: (String) -> Unit,
    onSendEmailCode: (String) -> Unit,
    onSignInWithCode: (String, String) -> Unit,
    onEnableGuest: () -> Unit,
    guest: GuestState?,
    onDismissFailure: () -> Unit,
    onLimitRevoke: (sessionId: Long) -> Unit,
    onLimitRetry: () -> Unit,
    onLimitCancel: () -> Unit,
    splash: ImageBitmap? = null,
    encodeQr: ((String) -> QrMatrix)? = { QrCodeEncoder.encode(it) },
    device: LoginDevice? = LoginDevice.DESKTOP,
) {
    // Saveable so a configuration change can't wipe what the user was doing.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var emailMode by rememberSaveable { mutableStateOf(false) }
    // Keeps the last send time once the state has left the code step, so the cooldown continues.
    val lastCodeSentAt = remember { mutableStateOf(0L) }
    val sentAtMillis = (state as? LoginState.EmailCodeSent)?.sentAtMillis
    // Runs only after a composition is applied, and skips null and 0, so a state with no send time
    // never overwrites the remembered one.
    SideEffect { if (sentAtMillis != null && sentAtMillis != 0L) lastCodeSentAt.value = sentAtMillis }
    // Outside the code step this falls back to the remembered send time, so leaving and coming
    // back does not restart the cooldown; before any send it is 0.
    val resendIn =
        resendCountdown(
            sentAtMillis ?: lastCodeSentAt.value,
        )
    // Session id awaiting revoke confirmation.
    val askRevoke = rememberSaveable { mutableStateOf<Long?>(null) }
    val onLimitScreen = state is LoginState.DeviceLimit
    // Keyed on entering or leaving the limit screen. Leaving drops any pending revoke so an old id
    // cannot open the dialog on a later visit.
    LaunchedEffect(onLimitScreen) { if (!onLimitScreen) askRevoke.value = null }
    // Starting counts as the code step so the typed code survives while sign-in starts.
    val onCodeStep = state is LoginState.EmailCodeSent || state is LoginState.Starting
    // Clear the captured code when the code-entry step closes — never while it's in use.
    LaunchedEffect(onCodeStep) { if (!onCodeStep) code = "" }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The splash shows only when both width and height reach the minimum; a smaller window in
        // either direction hides it.
        if (splash != null && SPLASH_MIN_WIDTH <= maxWidth && SPLASH_MIN_HEIGHT <= maxHeight) {
            Image(
                splash,
                null,
                // Only the height is fixed.
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(SPLASH_HEIGHT),
                contentScale = ContentScale.FillWidth,
            )
        }
        when (val current = state) {
            is LoginState.DeviceLimit ->
                DeviceLimitActions(
                    language,
                    current,
                    askRevoke,
                    onLimitRetry,
                    onLimitCancel,
                    device,
                )
            is LoginState.Starting ->
                LoginLoading(
                    language,
                    { LoginStartDelayCard.Text(it, language.value) },
                    onSignIn,
                )
            is LoginState.Failure ->
                LoginErrorBack(
                    current.message,
                    LoginRouteMode.PIN.of(current.telegramRateLimited)
                        .value(LoginStrings(language.value), onSignIn, onDismissFailure),
                )
            is LoginState.EmailCodeSent -> {
                // Submit and resend use the email kept from the form step, which stays because it
                // is saveable.
                LoginCodeEntryCard(
                    language = language,
                    method = current.method,
                    emailPattern = current.emailPattern,
                    codeLength = current.codeLength,
                    code = code,
                    resendRemaining = resendIn,
                    onCodeChange = { code = it },
                    onSubmit = { pass -> onSignInWithCode(email, pass) },
                    onResend = { onSendEmailCode(email) },
                    onCancel = onSignIn,
                )
            }
            else -> {
                // Scoped to this branch's composition, so a pending mode switch is cancelled once
                // the state moves to another branch.
                val task = rememberCoroutineScope()
                val defaultMode = LoginRouteMode.current
                // A chosen email mode overrides the default route until a switch sets it back.
                val mode = if (emailMode) LoginRouteMode.Email else defaultMode

                val throttled = (state as? LoginState.Failure)?.telegramRateLimited == true
                fun email() = task.launch { mode.goEmail(::delay, throttled) { emailMode = it } }
                fun back() = task.launch { mode.goPin(::delay, throttled) { emailMode = it } }
                LoginCard(
                    language = language,
                    state = state,
                    onSignIn = onSignIn,
                    onOpenBot = onOpenBot,
                    onEmailSignInClick = { email() },
                    onEmailBackClick = { back() },
                    emailMode = emailMode,
                    email = email,
                    onEmailChange = { email = it },
                    onSendEmailCode = { onSendEmailCode(email) },
                    pinThrottled = throttled,
                    guest = guest,
                    onEnableGuestClick = onEnableGuest,
                    linkQr = device == LoginDevice.IPHONE,
                    encodeQr = encodeQr,
                    qrDispatcher = Dispatchers.Default,
                    onDismiss = if (state is LoginState.LinkCode) onDismissFailure else null,
                )
            }
        }
    }
    val limit = state as? LoginState.DeviceLimit
    // Confirmation for the row the user asked to revoke; none while the limit state is busy
    // or once that row is already being revoked.
    val revokeConfirm: ConfirmText? = limit?.takeUnless { it.busy }?.let { snapshot ->
        val askId = askRevoke.value
        // The dialog appears only if the asked id is still listed and not already revoking;
        // otherwise nothing shows, even though askRevoke keeps its value.
        deviceLimitBlock(language, snapshot).devices
            .firstOrNull { row -> askId == row.id && row.revokingLabel == null }
            ?.revokeConfirm
    }
    if (revokeConfirm != null) {
        // Revoke runs only for a non-null id, and the request is cleared afterwards so the dialog
        // closes.
        ConfirmDialog(
            revokeConfirm,
            onConfirm = { askRevoke.value?.let(onLimitRevoke); askRevoke.value = null },
            onDismiss = { askRevoke.value = null },
        )
    }
}
