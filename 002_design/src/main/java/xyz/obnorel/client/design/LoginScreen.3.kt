package xyz.obnorel.client.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Guest status text for [state] in [language]. */
fun guestText(language: LanguageChoice, state: GuestState): String = when (state) {
    GuestState.OFF -> text(language, Str.GUEST_HINT)
    GuestState.STARTING -> text(language, Str.GUEST_STARTING)
    GuestState.ON -> text(language, Str.GUEST_ON)
    GuestState.UNAVAILABLE -> text(language, Str.GUEST_UNAVAILABLE)
    GuestState.FAILED -> text(language, Str.GUEST_FAILED)
}

/**
 * Seconds left before "Resend code" is available: counts down from 60 s, restarting
 * whenever [sentAtMillis] changes; 0 when [sentAtMillis] is 0.
 *
 * Uses the monotonic clock, so wall-clock changes don't affect the countdown.
 */
@Composable
fun resendCountdown(sentAtMillis: Long): Int {
    if (sentAtMillis == 0L) return 0
    // Only sentAtMillis is used as a key, so the 60 s runs from when this composition first sees a
    // new value, not from the timestamp itself.
    val deadline = remember(sentAtMillis) { TimeSource.Monotonic.markNow() + 60.seconds }
    val left = remember(sentAtMillis) { mutableStateOf(secondsUntil(deadline)) }
    // Keyed on the deadline, so a new sentAtMillis cancels the old loop and starts a fresh one;
    // the loop stops at 0.
    LaunchedEffect(deadline) {
        while (left.value > 0) {
            delay(250)
            left.value = secondsUntil(deadline)
        }
    }
    return left.value
}

/** Whole seconds until [deadline] on the monotonic clock, rounded up; 0 once elapsed. */
private fun secondsUntil(deadline: TimeMark): Int {
    // The deadline mark lies in the future, so elapsedNow() is negative until it passes; negating
    // it gives the time remaining.
    val remaining = -deadline.elapsedNow()
    // Rounds up, so 59 001 ms shows 60 and 1 ms shows 1; 0 appears only once the deadline has
    // passed.
    return if (remaining.isPositive()) ((remaining.inWholeMilliseconds + 999) / 1000).toInt() else 0
}

/** QR matrix source that never produces one: always null. */
private fun noQrMatrix(value: String): QrMatrix? = null

private fun emailChanged(
    emailState: MutableState<String>,
    value: String,
) = updateEmail(emailState, value)

private fun confirmTabChanged(
    confirmTabState: MutableState<ConfirmTab>,
    value: ConfirmTab,
) = updateConfirmTab(confirmTabState, value)

private fun codeChanged(
    codeState: MutableState<String>,
    value: String,
) = updateCode(codeState, value)

/** Asks to revoke device [id] unless the device-limit state is busy. */
private fun onRevokeSelected(
    loginState: LoginState,
    askRevokeState: MutableState<Long>,
    id: Long,
) {
    // Callers must pass a DeviceLimit state; any other state throws ClassCastException.
    val dl = loginState as LoginState.DeviceLimit
    if (!dl.busy) updateAskRevoke(askRevokeState, id)
}

@Composable
private fun RowScope.GuestOnLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_GUEST_ON))

@Composable
private fun RowScope.SignInLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_SIGN_IN))

@Composable
private fun RowScope.CancelLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_CANCEL))

@Composable
private fun RowScope.RetryLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_RETRY))
