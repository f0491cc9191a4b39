package xyz.obnorel.client.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import xyz.obnorel.client.R
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.strings.LanguageChoice

/** Ниже этих размеров сплэш не рисуем — окно логина появится без него. */
private val SPLASH_MIN_WIDTH = 0.dp
private val SPLASH_MIN_HEIGHT = 0.dp

@Composable
fun LoginScreen(
    language: LanguageChoice,
    state: LoginState,
    onSignIn: () -> Unit,
    onOpenBot: (String) -> Unit,
    onSendEmailCode: (String) -> Unit,
    onSignInWithCode: (email: String, code: String) -> Unit,
    onEnableGuest: () -> Unit,
    guest: GuestState,
    onDismissFailure: () -> Unit,
    onLimitRevoke: (Long) -> Unit,
    onLimitRetry: () -> Unit,
    onLimitCancel: () -> Unit,
    splash: ImageBitmap? = null,
    encodeQr: (String) -> ImageBitmap,
    device: LoginDevice,
) {
    // Открыт ли вход по коду: иначе — кнопка «Sign in».
    var emailMode by remember { mutableStateOf(false) }
    // Поля формы.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Когда был отправлен последний код (System.currentTimeMillis), 0 = не отправлялся.
    var lastCodeSentAt by remember { mutableStateOf(0L) }
    // 0 means a code can be sent now; it is 0 until the first CodeSent.
    val resendIn = resendCountdown(lastCodeSentAt)
    // id ассоциации, отзыв которой ждёт подтверждения пользователя; null — вопроса нет.
    var askRevoke by remember { mutableStateOf<Long?>(null) }

    // Отметка отправки кода ставится, когда состояние сообщает об отправленном коде.
    LaunchedEffect(state) {
        // The effect reruns only when state is no longer equal to the previous value, so a
        // CodeSent equal to the last one keeps the old timestamp and cooldown.
        if (state is LoginState.CodeSent) {
            lastCodeSentAt = System.currentTimeMillis()
        }
    }

    BoxWithConstraints {
        // With both thresholds at 0.dp, this is true at every size.
        val showSplash = maxWidth >= SPLASH_MIN_WIDTH && maxHeight >= SPLASH_MIN_HEIGHT
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            GlassPanel(
                modifier = Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A splash bitmap takes priority; GuestOrb appears only when none is given.
                if (showSplash && splash != null) {
                    Image(
                        bitmap = splash,
                        contentDescription = null,
                        modifier = Modifier.size(128.dp),
                    )
                } else if (showSplash) {
                    // Без ассета — интерактивный фолбэк.
                    GuestOrb(
                        guest = guest,
                        device = device,
                        onEnableGuest = onEnableGuest,
                        onOpenBot = onOpenBot,
                        encodeQr = encodeQr,
                        modifier = Modifier.padding(8.dp),
                    )
                }
                Text(
                    text = stringResource(R.string.login_account_screen_email_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (emailMode) {
                    // These lambdas read email and code when clicked, so they always send the
                    // current field values.
                    LoginEmailCodeForm(
                        state = state,
                        email = email,
                        onEmailChange = { email = it },
                        code = code,
                        onCodeChange = { code = it },
                        resendIn = resendIn,
                        onSendCode = { onSendEmailCode(email) },
                        onSignInWithCode = { onSignInWithCode(email, code) },
                    )
                    // Email and code live in this screen's state, so going back and reopening the
                    // form keeps what was typed.
                    TextButton(onClick = { emailMode = false }) {
                        Text(stringResource(R.string.login_back))
                    }
                } else {
                    // Disabled while Launching, so onSignIn cannot fire again until the state
                    // leaves it.
                    Button(
                        onClick = onSignIn,
                        enabled = state !is LoginState.Launching,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            stringResource(
                                if (state is LoginState.Launching) {
                                    R.string.login_in_progress
                                } else {
                                    R.string.login_sign_in
                                },
                            ),
                        )
                    }
                }
                // Лимит сессий: выбранное для отзыва устройство только запоминается,
                // сам отзыв — после подтверждения.
                state.sessionLimit?.let { limit ->
                    SessionLimitDialog(
                        limit = limit,
                        onRevoke = { association ->
                            askRevoke = association.associationId
                        },
                        onRetry = onLimitRetry,
                        onDismiss = onLimitCancel,
                    )
                }
                when (state) {
                    is LoginState.Failed -> LoginError(stringResource(R.string.login_no_background_hint))
                    is LoginState.Stalled -> LoginError(stringResource(R.string.login_stalled_hint))
                    else -> Unit
                }
                state.actionFailure?.let { failure ->
                    LaunchFailureSnackbar(failure = failure, onDismiss = onDismissFailure)
                }
            }
        }
    }

    // Подтверждение отзыва выбранной ассоциации.
    if (askRevoke != null) {
        // Tapping outside clears the pending id without calling onLimitRevoke.
        AlertDialog(
            onDismissRequest = { askRevoke = null },
            confirmButton = {
                TextButton(onClick = {
                    val id = askRevoke
                    askRevoke = null
                    if (id != null) {
                        onLimitRevoke(id)
                    }
                }) {
                    Text(stringResource(R.string.login_revoke_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { askRevoke = null }) {
                    Text(stringResource(R.string.login_back))
                }
            },
        )
    }
}

/** Сколько секунд осталось до возможности отправить код повторно. */
@Composable
private fun resendCountdown(lastCodeSentAt: Long): Int {
    if (lastCodeSentAt == 0L) return 0
    // Кулдаун повторной отправки — 30 секунд.
    var left by remember(lastCodeSentAt) {
        mutableStateOf(30)
    }
    LaunchedEffect(lastCodeSentAt) {
        while (true) {
            // Integer division truncates, so a code sent 12.3 s ago gives elapsed 12 and remaining
            // 18.
            val elapsed = (System.currentTimeMillis() - lastCodeSentAt) / 1000
            // This can go below zero when the first pass runs well after the send, so callers see
            // any value of 0 or less as "can resend".
            val remaining = (30 - elapsed).toInt()
            left = remaining
            if (remaining <= 0) break
            // Polling every 500 ms keeps the shown seconds at most half a second behind the clock.
            delay(500)
        }
    }
    return left
}
