/*
 * Renders the login panel and picks its content from the current LoginState: sign-in and the email
 * form, the confirmation step with a QR or bot link, code entry with a resend cooldown, result
 * messages, failure recovery and the device-limit list. The caller owns the login flow; every
 * button only invokes a callback, and the screen changes when a new state arrives. Local state
 * (typed email and code, whether the email form is open, the last send time and the device
 * awaiting revoke) survives state switches. It is reset by effects keyed on which step is active.
 * The revoke confirmation dialog is drawn after the panel and reads askRevoke, which row clicks
 * set through onRevokeSelected.
 */
package xyz.obnorel.client.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.core.telegramAppUri
import xyz.obnorel.client.design.present.canRequestCode
import xyz.obnorel.client.design.present.canSignInWithCode
import xyz.obnorel.client.design.present.deviceLimitBlock
import xyz.obnorel.client.design.present.loginFailureKey
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Fixed height of the splash band at the top of the window; its width follows the window.
 */
val SPLASH_HEIGHT: Dp = 176.dp

// Minimum window size for showing the splash.
val SPLASH_MIN_WIDTH: Dp = 820.dp

/**
 * The splash shows only when the window meets both this height and SPLASH_MIN_WIDTH.
 */
val SPLASH_MIN_HEIGHT: Dp = 480.dp

/**
 * Added to a monotonic time mark in resendCountdown, so after each new send timestamp the resend
 * button stays disabled for 60 seconds.
 */
const val RESEND_COOLDOWN_SECONDS = 60

// Prefers the Telegram app URI when the link has one; otherwise the link itself.
fun qrPayloadFor(deepLink: String): String =
    telegramAppUri(deepLink) ?: deepLink

// Lays out the splash, the state-dependent login content and the privacy text.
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
    onLimitRevoke: (deviceId: Long) -> Unit,
    onLimitRetry: () -> Unit,
    onLimitCancel: () -> Unit,
    splash: ImageBitmap? = null,
    encodeQr: (String) -> QrMatrix? = ::noQrMatrix,
    device: LoginDevice = LoginDevice.DESKTOP,
) {
    // Saveable so a configuration change can't wipe what the user was doing.
    val email = rememberSaveable { mutableStateOf("") }
    // Cleared by the effect below once neither EmailCodeSent nor Starting is active.
    val code = rememberSaveable { mutableStateOf("") }
    // False hides the email form inside Idle. It is set to true by the email button and by the
    // Failed retry and cancel paths when the failed flow has an email.
    val emailMode = rememberSaveable { mutableStateOf(false) }
    // Keeps the last send time once the state has left the code step, so the cooldown continues.
    val lastCodeSentAt = remember { mutableStateOf(0L) }
    // Null in every state except EmailCodeSent, which sends the lookup to the fallback below.
    val sentAtMillis = (state as? LoginState.EmailCodeSent)?.sentAtMillis
    // SideEffect runs after a successful composition and copies only non-zero timestamps. Leaving
    // the code step therefore keeps the last send time instead of resetting it to 0.
    SideEffect { if (sentAtMillis != null && sentAtMillis != 0L) lastCodeSentAt.value = sentAtMillis }
    // The countdown key stays stable across steps. For example, a send at 1000 gives key 1000. If
    // the state moves to Starting, sentAtMillis is null, but lastCodeSentAt is still 1000, so the
    // running countdown is kept. A new EmailCodeSent with 5000 changes the key and restarts at 60.
    val resendIn =
        resendCountdown(
            sentAtMillis ?: lastCodeSentAt.value,
        )
    // Device id awaiting revoke confirmation.
    val askRevoke = rememberSaveable { mutableStateOf<Long?>(null) }
    // The effect is keyed on this boolean and reruns only when it flips. Leaving DeviceLimit
    // clears any pending revoke, so a later device-limit screen opens without a dialog.
    val onLimitScreen = state is LoginState.DeviceLimit
    LaunchedEffect(onLimitScreen) { if (!onLimitScreen) askRevoke.value = null }
    // Starting counts as part of the code step, so passing through it does not wipe the code the
    // user typed.
    val onCodeStep = state is LoginState.EmailCodeSent || state is LoginState.Starting
    // Clear the captured code when the code-entry step closes — never while it's in use.
    LaunchedEffect(onCodeStep) { if (!onCodeStep) code.value = "" }
    // BoxWithConstraints exposes maxWidth and maxHeight, which the splash check reads.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both limits must hold. A 1024×600 window shows the splash, while 800×900 hides it
        // because the width is below 820dp.
        if (splash != null && SPLASH_MIN_WIDTH <= maxWidth && SPLASH_MIN_HEIGHT <= maxHeight) {
            Image(
                splash,
                null,
                // Only the height is fixed.
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(SPLASH_HEIGHT),
                contentScale = ContentScale.FillWidth,
            )
        }
        // Declared after the Image, so the scrolling content is drawn on top of the splash band.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Panel width is capped at 480dp. The test tag identifies this screen in UI tests.
            GlassPanel(
                modifier = Modifier.widthIn(max = 480.dp).testTag("screen-login"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OpenDoorMark(size = 26.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(text = language.text(Str.LOGIN_TITLE), style = MaterialTheme.typography.headlineSmall)
                }
                // Idle shows the intro itself, below the sign-in button in a smaller style.
                // DeviceLimit shows none.
                if (state !is LoginState.Idle && state !is LoginState.DeviceLimit) {
                    Text(
                        text = language.text(Str.LOGIN_INTRO),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when (state) {
                    LoginState.Idle -> {
                        // Starts the main sign-in flow; the email form below is a separate path.
                        Button(onClick = onSignIn) { SignInLabel(language) }
                        Text(
                            text = language.text(Str.LOGIN_INTRO),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // This only opens the email form; its Back button closes it again.
                        OutlinedButton(onClick = { emailMode.value = true }) {
                            EmailModeButtonText(language)
                        }
                        // Drawn only inside Idle. If the state leaves Idle, the form disappears
                        // but emailMode and the typed email keep their values.
                        if (emailMode.value) {
                            OutlinedTextField(
                                value = email.value,
                                onValueChange = { emailChanged(email, it) },
                                label = { LoginEmailLabel(language) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                singleLine = true,
                            )
                            // Enabled according to canRequestCode on the current text. The email
                            // is sent exactly as typed.
                            OutlinedButton(
                                enabled = canRequestCode(email.value),
                                onClick = { onSendEmailCode(email.value) },
                            ) { SendCodeButtonText(language) }
                            Text(
                                text = language.text(Str.LOGIN_EMAIL_HINT),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TextButton(onClick = { emailMode.value = false }) {
                                Text(language.text(Str.ACTION_BACK))
                            }
                        }
                    }

                    // Transitional state with no actions, only a label and animated dots.
                    LoginState.Starting -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(language.text(Str.LOGIN_STARTING))
                        WaitingDots()
                    }

                    is LoginState.AwaitingConfirmation -> {
                        Text(
                            text = language.text(Str.LOGIN_VERIFY_PROMPT),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The verification code from the state, shown large so it can be compared
                        // on the confirming device.
                        Text(
                            text = state.verifyCode,
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Text(
                            text = language.text(Str.LOGIN_VERIFY_HINT),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(language.text(Str.LOGIN_WAITING))
                            WaitingDots()
                        }
                        // secondsLeft comes from the state. This screen shows it as given and runs
                        // no timer for it.
                        Text(
                            text = language.text(Str.LOGIN_SECONDS_LEFT, state.secondsLeft),
                        )
                        // The tab starts on the other device: the computer on a phone, the phone elsewhere.
                        val tab = remember {
                            // Plain remember without a key, so the choice lasts only while this
                            // branch stays composed and resets on the next entry. On a phone the
                            // default is COMPUTER, which ConfirmDeviceTabs labels "this phone". On
                            // a desktop it is PHONE, the QR tab.
                            mutableStateOf(
                                if (device == LoginDevice.PHONE) ConfirmTab.COMPUTER else ConfirmTab.PHONE,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // The tab state is read and written through small helpers, while
                        // ConfirmDeviceTabs only reports which tab was clicked.
                        ConfirmDeviceTabs(language, device, confirmTabValue(tab)) { confirmTabChanged(tab, it) }
                        Spacer(Modifier.height(2.dp))
                        // PHONE shows the QR code. COMPUTER shows either the guest-access
                        // invitation or the bot link.
                        when (tab.value) {
                            ConfirmTab.PHONE -> {
                                // The hint wording depends on whether this device is itself a
                                // phone.
                                Text(
                                    text = language.text(
                                        if (device == LoginDevice.PHONE) Str.LOGIN_QR_HINT_OTHER_DEVICE
                                        else Str.LOGIN_QR_HINT,
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Keyed on deepLink, so the QR is encoded once per link rather
                                // than on every recomposition. qrPayloadFor swaps in the app URI
                                // when one exists.
                                val matrix = remember(state.deepLink) {
                                    encodeQr(qrPayloadFor(state.deepLink))
                                }
                                // The default encoder, noQrMatrix, returns null, so without a real
                                // encoder only the hint text appears.
                                if (matrix != null) {
                                    Spacer(Modifier.height(6.dp))
                                    QrCode(
                                        matrix = matrix,
                                        modifier = Modifier.size(168.dp).testTag("login-qr"),
                                    )
                                }
                            }

                            // inviting is true only for OFF and STARTING. ON, UNAVAILABLE, FAILED
                            // and null all fall through to the bot link.
                            ConfirmTab.COMPUTER -> {
                                // While the guest access is OFF or STARTING the invitation stays;
                                // during STARTING the button is disabled and a spinner shows.
                                val inviting = guest == GuestState.OFF || guest == GuestState.STARTING
                                // A null guest is not inviting, so it goes straight to the bot link with no
                                // status text.
                                if (!inviting) {
                                    // Reached only for ON, UNAVAILABLE or FAILED, so guestText
                                    // returns one of those three texts here.
                                    if (guest != null) {
                                        Text(
                                            text = guestText(language, guest),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    // After a failure the bot link is still offered.
                                    if (guest == GuestState.FAILED || guest == GuestState.UNAVAILABLE) {
                                        // Adds space only when the extra "try anyway" line follows
                                        // the status text.
                                        Spacer(Modifier.height(6.dp))
                                        Text(
                                            text = language.text(Str.LOGIN_PC_ACCESS_TRY_ANYWAY),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    // Hands the state's deepLink to the caller. The same link is
                                    // printed below as plain text.
                                    OutlinedButton(
                                        onClick = { onOpenBot(state.deepLink) },
                                    ) { OpenBotButtonText(language) }
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = state.deepLink,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else {
                                    // Invitation branch: a title, body and enable button. Neither
                                    // the bot link nor the QR is shown here.
                                    Text(
                                        text = language.text(Str.LOGIN_PC_ACCESS_TITLE),
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = language.text(Str.LOGIN_PC_ACCESS_BODY),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Disabled while STARTING, so repeated taps cannot call
                                        // onEnableGuest again. The smaller dots beside it are the
                                        // only progress cue.
                                        OutlinedButton(
                                            enabled = guest != GuestState.STARTING,
                                            onClick = onEnableGuest,
                                        ) { GuestOnLabel(language) }
                                        if (guest == GuestState.STARTING) {
                                            WaitingDots(dotSize = 5.dp, gap = 4.dp)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    is LoginState.EmailCodeSent -> {
                        // The address comes from the state, not from the local email field.
                        Text(language.text(Str.LOGIN_CODE_SENT, state.email))
                        // The typed text is stored unchanged. The Number keyboard type is only a
                        // keyboard hint and does no filtering.
                        OutlinedTextField(
                            value = code.value,
                            onValueChange = { codeChanged(code, it) },
                            label = { LoginCodeLabel(language) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Both the button and the click use state.email together with the locally
                        // typed code.
                        Button(
                            enabled = canSignInWithCode(state.email, code.value),
                            onClick = { onSignInWithCode(state.email, code.value) },
                        ) { SignInEmailButtonText(language) }
                        // The button is only enabled at zero; resendCountdown never goes below it.
                        OutlinedButton(
                            enabled = resendIn == 0,
                            onClick = { onSendEmailCode(state.email) },
                        ) {
                            // Live cooldown so the countdown stays visible while it runs, then the
                            // button turns into the normal "resend" action.
                            ResendCodeButtonText(resendIn, language)
                        }
                    }

                    // Same label as the Registering row in the device-limit view.
                    LoginState.Registering -> Text(language.text(Str.LOGIN_REGISTERING))

                    is LoginState.Success -> Text(language.text(Str.STATE_IDLE))

                    is LoginState.Linked -> Text(
                        when {
                            // Three cases: not merged gives the plain OK text. Merged with a known
                            // account name puts the name into the text. Merged without a name uses
                            // the generic merged text.
                            !state.merged -> language.text(Str.LINK_TELEGRAM_OK)
                            state.mergedAccountName != null ->
                                language.text(Str.LINK_TELEGRAM_MERGED_NAMED, state.mergedAccountName)
                            else -> language.text(Str.LINK_TELEGRAM_MERGED)
                        },
                    )

                    is LoginState.Failed -> {
                        // loginFailureKey turns the failure reason into a string key; the text has
                        // no extra arguments.
                        Text(
                            text = language.text(loginFailureKey(state.reason)),
                        )

                        // A resumable failure retries through the device-limit retry callback.
                        // Otherwise the failure is dismissed first. With no email the Telegram
                        // sign-in is restarted; with an email the form is reopened, prefilled.
                        Button(
                            onClick = {
                                val resumeEmail = state.email
                                if (state.resumable) {
                                    onLimitRetry()
                                } else {
                                    // Clear the failed flow before starting over.
                                    onDismissFailure()
                                    if (resumeEmail == null) {
                                        onSignIn()
                                    } else {
                                        // Both values are local, so the form appears filled as
                                        // soon as the state returns to Idle.
                                        email.value = resumeEmail
                                        emailMode.value = true
                                    }
                                }
                            },
                        ) { RetryLabel(language) }

                        // Cancel exists only for resumable failures. It dismisses the failure and,
                        // when the flow had an email, reopens the prefilled email form instead of
                        // retrying.
                        if (state.resumable) {
                            TextButton(
                                onClick = {
                                    val resumeEmail = state.email
                                    onDismissFailure()
                                    if (resumeEmail != null) {
                                        email.value = resumeEmail
                                        emailMode.value = true
                                    }
                                },
                            ) { CancelLabel(language) }
                        }
                    }

                    is LoginState.DeviceLimit -> Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Built from the current state on each recomposition. The dialog after the
                        // panel builds its own copy from the same state.
                        val block = deviceLimitBlock(language, state)
                        Text(
                            text = block.title,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A row click goes through onRevokeSelected, which ignores clicks
                            // while the state is busy and otherwise records the row id for the
                            // dialog.
                            DevicesContent(block) { onRevokeSelected(state, askRevoke, it) }
                        }
                        // The reinstall hint appears only when at least one listed device can be
                        // revoked.
                        if (block.devices.any { it.revocable }) {
                            Text(
                                text = language.text(Str.LOGIN_DEVICE_LIMIT_REINSTALL_HINT),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // A registration in progress inside the limit flow shows the same label
                        // and dots as the Registering state.
                        if (state.registering) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(language.text(Str.LOGIN_REGISTERING))
                                WaitingDots()
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Retry is blocked while busy; Cancel stays enabled in every case.
                            OutlinedButton(onClick = onLimitRetry, enabled = !state.busy) {
                                RetryButtonText(language)
                            }
                            TextButton(onClick = onLimitCancel) {
                                CancelButtonText(language)
                            }
                        }
                    }
                }
                // The privacy title and body follow every state's content.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = language.text(Str.PRIVACY_TITLE),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = language.text(Str.PRIVACY_BODY),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.widthIn(max = 460.dp),
                )
            }
        }
    }
    // Placed outside BoxWithConstraints, so the dialog is composed after, and above, the whole
    // panel.
    val limit = state as? LoginState.DeviceLimit
    // Confirmation for the row the user asked to revoke; none while the limit state is busy
    // or once that row is already being revoked.
    val revokeConfirm: ConfirmText? = limit?.takeUnless { it.busy }?.let { snapshot ->
        val askId = askRevoke.value
        // The row is found by id. With askRevoke 42 and rows 41 and 42, row 42's revokeConfirm is
        // used if its revokingLabel is null. Once row 42 shows a revoking label, nothing matches
        // and the dialog closes even though askRevoke is still 42. A null askRevoke matches no
        // row.
        deviceLimitBlock(language, snapshot).devices
            .firstOrNull { row -> askId == row.id && row.revokingLabel == null }
            ?.revokeConfirm
    }
    if (revokeConfirm != null) {
        // Confirm sends the recorded id to onLimitRevoke and then clears it. Dismiss only clears
        // it, and clearing closes the dialog.
        ConfirmDialog(
            revokeConfirm,
            onConfirm = { askRevoke.value?.let(onLimitRevoke); askRevoke.value = null },
            onDismiss = { askRevoke.value = null },
        )
    }
}

// Row of tabs for choosing where the login is confirmed; the tab set depends on the device.
@Composable
private fun ConfirmDeviceTabs(
    language: LanguageChoice,
    device: LoginDevice,
    selected: ConfirmTab,
    onSelect: (ConfirmTab) -> Unit,
) {
    // The when has no else, so DESKTOP and PHONE are the only LoginDevice cases. On a desktop the
    // QR tab comes first. On a phone COMPUTER is labelled "this phone" and comes first, and PHONE
    // is labelled "other device".
    val tabs = when (device) {
        LoginDevice.DESKTOP -> listOf(
            ConfirmTab.PHONE to Str.LOGIN_CONFIRM_TAB_PHONE,
            ConfirmTab.COMPUTER to Str.LOGIN_CONFIRM_TAB_PC,
        )
        LoginDevice.PHONE -> listOf(
            ConfirmTab.COMPUTER to Str.LOGIN_CONFIRM_TAB_THIS_PHONE,
            ConfirmTab.PHONE to Str.LOGIN_CONFIRM_TAB_OTHER_DEVICE,
        )
    }

    // Outer pill with a faint ink tint. Each tab inside draws its own rounded background.
    Row(
        Modifier
            .background(Palette.ink.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The tab list order sets the display order. `selected` decides which tab looks active.
        for ((tab, label) in tabs) {
            val sel = tab == selected
            // Per-tab hover: the selected tab uses the surface colour; unselected tabs tint on hover.
            val tabHover = remember { MutableInteractionSource() }
            val hovered by tabHover.collectIsHoveredAsState()
            Box(
                Modifier
                    .background(
                        if (sel) Palette.surface
                        else if (hovered) Palette.ink.copy(alpha = 0.05f)
                        else Color.Transparent,
                        RoundedCornerShape(9.dp),
                    )
                    .hoverable(tabHover)
                    .clickable(
                        interactionSource = tabHover,
                        indication = null,
                        onClick = { onSelect(tab) },
                    )
                    .padding(horizontal = 16.dp, vertical = 7.dp),
            ) {
                // The selected tab uses ink colour and medium weight; the others use the muted
                // colour and normal weight.
                Text(
                    text(language, label),
                    color = if (sel) Palette.ink else Palette.inkMuted,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}

/** Guest status text for [state] in [language]. */
fun guestText(language: LanguageChoice, state: GuestState): String = when (state) {
    // Exhaustive over GuestState. LoginScreen calls it only for ON, UNAVAILABLE and FAILED, so the
    // OFF and STARTING texts are used only by other callers.
    GuestState.OFF -> text(language, Str.GUEST_HINT)
    GuestState.STARTING -> text(language, Str.GUEST_STARTING)
    GuestState.ON -> text(language, Str.GUEST_ON)
    GuestState.UNAVAILABLE -> text(language, Str.GUEST_UNAVAILABLE)
    GuestState.FAILED -> text(language, Str.GUEST_FAILED)
}

/**
 * Seconds left before "Resend code" is available: counts down from [RESEND_COOLDOWN_SECONDS], restarting
 * whenever [sentAtMillis] changes; 0 when [sentAtMillis] is 0.
 *
 * Uses the monotonic clock, so wall-clock changes don't affect the countdown.
 */
@Composable
fun resendCountdown(sentAtMillis: Long): Int {
    // 0 means no send has been seen. The function returns before creating any state, so the resend
    // button is enabled.
    if (sentAtMillis == 0L) return 0
    // Only sentAtMillis is used as a key, so the cooldown runs from when this composition first sees a
    // new value, not from the timestamp itself.
    val deadline = remember(sentAtMillis) { TimeSource.Monotonic.markNow() + RESEND_COOLDOWN_SECONDS.seconds }
    // Keyed like the deadline and seeded right away, so the first frame after a new send already
    // reads 60 instead of waiting for the loop.
    val left = remember(sentAtMillis) { mutableStateOf(secondsUntil(deadline)) }
    // Restarts only when the deadline changes. It polls four times a second and writes the new
    // value, which recomposes every reader. The loop ends once the value reaches 0.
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
    // A mark in the future has negative elapsed time, so the negation is the time left.
    val remaining = -deadline.elapsedNow()
    // Ceiling division in milliseconds: 59001 ms gives (59001+999)/1000 = 60, 59000 gives 59, and
    // 200 gives 1. The button therefore reads 1 until the deadline has fully passed, then 0.
    return if (remaining.isPositive()) ((remaining.inWholeMilliseconds + 999) / 1000).toInt() else 0
}

/** QR matrix source that never produces one: always null. */
private fun noQrMatrix(value: String): QrMatrix? = null

/**
 * Stores the text exactly as typed, without trimming. Validity is judged only by canRequestCode
 * when the button is drawn.
 */
private fun emailChanged(
    emailState: MutableState<String>,
    value: String,
) {
    emailState.value = value
}

/**
 * Writes the chosen tab through setConfirmTabValue, which recomposes the tab row and the tab
 * content below it.
 */
private fun confirmTabChanged(
    confirmTabState: MutableState<ConfirmTab>,
    value: ConfirmTab,
) = setConfirmTabValue(confirmTabState, value)

/**
 * Stores the code as typed. canSignInWithCode decides whether the sign-in button is enabled.
 */
private fun codeChanged(
    codeState: MutableState<String>,
    value: String,
) {
    codeState.value = value
}

/** Asks to revoke device [id] unless the device-limit state is busy. */
private fun onRevokeSelected(
    loginState: LoginState,
    askRevokeState: MutableState<Long?>,
    id: Long,
) {
    // Precondition: loginState must be DeviceLimit, or the cast throws. The only caller passes the
    // state from the DeviceLimit branch.
    val dl = loginState as LoginState.DeviceLimit
    // While busy the click is dropped, so no dialog opens during a revoke or retry.
    if (!dl.busy) askRevokeState.value = id
}

/**
 * Button and OutlinedButton content lambdas run in RowScope, which is why these label helpers are
 * RowScope extensions. LoginEmailLabel and LoginCodeLabel are text-field labels and take no
 * receiver.
 */
@Composable
private fun RowScope.GuestOnLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_GUEST_ON))

@Composable
private fun RowScope.SignInLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_SIGN_IN))

@Composable
private fun RowScope.CancelLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_CANCEL))

@Composable
private fun RowScope.RetryLabel(language: LanguageChoice) = Text(text(language, Str.ACTION_RETRY))

@Composable
private fun RowScope.EmailModeButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_EMAIL_MODE))
}

@Composable
private fun LoginEmailLabel(language: LanguageChoice) {
    Text(text(language, Str.LOGIN_EMAIL_LABEL))
}

@Composable
private fun RowScope.SendCodeButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_SEND_CODE))
}

/**
 * Reads the tab state for ConfirmDeviceTabs, which receives a plain value rather than the state
 * object.
 */
private fun confirmTabValue(confirmTab: MutableState<ConfirmTab>): ConfirmTab = confirmTab.value

private fun setConfirmTabValue(confirmTab: MutableState<ConfirmTab>, tab: ConfirmTab) {
    confirmTab.value = tab
}

@Composable
private fun RowScope.OpenBotButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_OPEN_BOT))
}

@Composable
private fun LoginCodeLabel(language: LanguageChoice) {
    Text(text(language, Str.LOGIN_CODE_LABEL))
}

@Composable
private fun RowScope.SignInEmailButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_SIGN_IN_EMAIL))
}

/**
 * resendIn comes from resendCountdown and is never negative, so only 0 selects the plain resend
 * text.
 */
@Composable
private fun RowScope.ResendCodeButtonText(resendIn: Int, language: LanguageChoice) {
    // While the resend cooldown is running, show the remaining seconds.
    Text(
        if (resendIn > 0) {
            // The seconds value is passed as the format argument; for example 42 gives the "again
            // in" text with 42.
            text(language, Str.ACTION_SEND_CODE_AGAIN_IN, resendIn)
        } else {
            text(language, Str.ACTION_SEND_CODE_AGAIN)
        }
    )
}

/**
 * Label for the device-limit Retry button, which is enabled only when the state is not busy.
 */
@Composable
private fun RowScope.RetryButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_RETRY))
}

/**
 * Label for the device-limit Cancel button, which calls onLimitCancel.
 */
@Composable
private fun RowScope.CancelButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_CANCEL))
}
