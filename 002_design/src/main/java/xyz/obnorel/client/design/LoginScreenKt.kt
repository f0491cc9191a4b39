package xyz.obnorel.client.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.present.canRequestCode
import xyz.obnorel.client.design.present.canSignInWithCode
import xyz.obnorel.client.design.present.deviceLimitBlock
import xyz.obnorel.client.design.present.loginFailureKey
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

// Lays out the splash, the state-dependent login content and the privacy text.
@Composable
public fun LoginScreen(
    language: LanguageChoice,
    state: LoginState,
    onSignIn: () -> Unit,
    onSendEmailCode: (email: String) -> Unit,
    onSignInWithCode: (email: String, code: String) -> Unit,
    onRetry: () -> Unit,
    onRegister: () -> Unit,
    linkSrp: () -> Unit,
    onPrivacy: () -> Unit,
    onRegisterResume: () -> Unit,
    onOpenBot: (deepLink: String) -> Unit,
    encodeQr: (payload: String) -> QrMatrix?,
    guestAccess: GuestState?,
    onEnableGuest: () -> Unit,
    device: LoginDevice,
    revokeDevice: (id: Long) -> Unit,
    nowMillis: () -> Long,
    revoking: Long?,
    onLimitRetry: () -> Unit,
    onLimitCancel: () -> Unit,
    resendIn: Int,
    onDismissFailure: () -> Unit,
    splash: ImageBitmap?,
) {
  // These values are remembered at screen level, not per state, so the typed email and the open
  // email form survive recompositions and moves between login states.
  val email: MutableState<String> = remember { mutableStateOf("") }
  // The code field keeps its text while the state stays EmailCodeSent, including across resends.
  val code: MutableState<String> = remember { mutableStateOf("") }
  val emailMode: MutableState<Boolean> = remember { mutableStateOf(false) }
  // Holds the id of the device picked in the device list; it starts as null.
  val askRevoke: MutableState<Long?> = remember { mutableStateOf(null) }
  // The splash shows only in the Idle state and only when a bitmap was supplied; every other state
  // starts directly with the title row.
  val showSplash: Boolean = splash != null && state == LoginState.Idle
  Column(
      modifier = Modifier.safeContentPadding().padding(AppTheme.spacing.lg).testTag("screen-login"),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Center,
  ) {
    GlassPanel {
      if (showSplash) {
        // showSplash does not smart-cast splash, so the let is needed to get a non-null bitmap for
        // Image.
        splash?.let {
          Image(
              bitmap = it,
              contentDescription = null,
              contentScale = ContentScale.Fit,
              modifier = Modifier.fillMaxWidth().height(SPLASH_HEIGHT)
                  .clip(RoundedCornerShape(14.dp)).testTag("login-splash"),
          )
        }
      }
      Row(
          verticalAlignment = Alignment.CenterVertically,
      ) {
        OpenDoorMark(size = 26.dp)
        Spacer(Modifier.width(10.dp))
        Text(text = language.text(Str.LOGIN_TITLE), style = MaterialTheme.typography.headlineSmall)
      }
      // Idle and DeviceLimit skip this intro. Idle shows the same text in a smaller style under
      // its sign-in button.
      if (state !is LoginState.Idle && state !is LoginState.DeviceLimit) {
        Text(
            text = language.text(Str.LOGIN_INTRO),
            style = MaterialTheme.typography.bodyMedium,
        )
      }
      when (state) {
        LoginState.Idle -> {
          Button(onClick = onSignIn) { Text(language.text(Str.LOGIN_SIGN_IN)) }
          Text(
              text = language.text(Str.LOGIN_INTRO),
              style = MaterialTheme.typography.bodySmall,
          )
          // This only opens the email form. Nothing on this screen sets emailMode back to false.
          OutlinedButton(onClick = { emailMode.value = true }) {
            Text(language.text(Str.LOGIN_EMAIL_OPEN))
          }
          if (emailMode.value) {
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(language.text(Str.LOGIN_EMAIL_LABEL)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // The address is only sent once canRequestCode accepts it.
            OutlinedButton(
                enabled = canRequestCode(email.value),
                onClick = { onSendEmailCode(email.value) },
            ) { Text(language.text(Str.LOGIN_EMAIL_SEND)) }
            Text(
                text = language.text(Str.LOGIN_EMAIL_HINT),
                style = MaterialTheme.typography.bodySmall,
            )
          }
        }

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
          // The verify code is shown in the largest style so it can be compared with the code on
          // the confirming side.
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
          Text(
              text = language.text(Str.LOGIN_SECONDS_LEFT, state.secondsLeft),
          )
          // The tab starts on the other device: the computer on a phone, the phone elsewhere.
          val tab = androidx.compose.runtime.remember {
            mutableStateOf(
                if (device == LoginDevice.PHONE) ConfirmTab.COMPUTER else ConfirmTab.PHONE,
            )
          }
          Spacer(Modifier.height(4.dp))
          ConfirmDeviceTabs(language, device, tab.value) { tab.value = it }
          Spacer(Modifier.height(2.dp))
          when (tab.value) {
            ConfirmTab.PHONE -> {
              Text(
                  text = language.text(
                      if (device == LoginDevice.PHONE) Str.LOGIN_QR_HINT_OTHER_DEVICE
                      else Str.LOGIN_QR_HINT,
                  ),
                  style = MaterialTheme.typography.bodySmall,
              )
              // Keyed on the deep link, so the QR matrix is only encoded again when the link
              // changes. A null result from encodeQr hides the code and leaves only the hint text.
              val matrix = remember(state.deepLink) {
                encodeQr(qrPayloadFor(state.deepLink))
              }
              if (matrix != null) {
                Spacer(Modifier.height(6.dp))
                QrCode(
                    matrix = matrix,
                    modifier = Modifier.size(168.dp).testTag("login-qr"),
                )
              }
            }

            ConfirmTab.COMPUTER -> {
              // While the guest access is OFF or STARTING the invitation stays;
              // during STARTING the button is disabled and a spinner shows.
              val inviting = guestAccess == GuestState.OFF || guestAccess == GuestState.STARTING
              // A null guestAccess is not inviting, so it goes straight to the bot link with no
              // status text.
              if (!inviting) {
                if (guestAccess != null) {
                  Text(
                      text = guestText(language, guestAccess),
                      style = MaterialTheme.typography.bodySmall,
                  )
                }
                // After a failure the bot link is still offered.
                if (guestAccess == GuestState.FAILED || guestAccess == GuestState.UNAVAILABLE) {
                  Spacer(Modifier.height(6.dp))
                  Text(
                      text = language.text(Str.LOGIN_PC_ACCESS_TRY_ANYWAY),
                      style = MaterialTheme.typography.bodySmall,
                  )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { onOpenBot(state.deepLink) },
                ) { Text(language.text(Str.LOGIN_OPEN_BOT)) }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = state.deepLink,
                    style = MaterialTheme.typography.bodySmall,
                )
              } else {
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
                  // The button is disabled while STARTING, so onEnableGuest cannot fire again
                  // before the current attempt settles.
                  OutlinedButton(
                      enabled = guestAccess != GuestState.STARTING,
                      onClick = onEnableGuest,
                  ) { Text(language.text(Str.LOGIN_PC_ACCESS_ENABLE)) }
                  if (guestAccess == GuestState.STARTING) {
                    WaitingDots(dotSize = 5.dp, spacing = 4.dp)
                  }
                }
              }
            }
          }
        }

        is LoginState.EmailCodeSent -> {
          Text(language.text(Str.LOGIN_CODE_SENT, state.email))
          OutlinedTextField(
              value = code.value,
              onValueChange = { code.value = it },
              label = { Text(language.text(Str.LOGIN_CODE_LABEL)) },
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
              singleLine = true,
          )
          // The code is paired with the address held in the state, not the email field, so edits
          // to that field do not change which account signs in.
          Button(
              enabled = canSignInWithCode(state.email, code.value),
              onClick = { onSignInWithCode(state.email, code.value) },
          ) { Text(language.text(Str.LOGIN_CODE_SIGN_IN)) }
          // The button is only enabled at exactly zero. A negative resendIn keeps it disabled
          // while the label already reads "resend".
          OutlinedButton(
              enabled = resendIn == 0,
              onClick = { onSendEmailCode(state.email) },
          ) {
            // Live cooldown so the countdown stays visible while it runs, then the
            // button turns into the normal "resend" action.
            Text(
                if (resendIn > 0) language.text(Str.LOGIN_CODE_RESEND_WAIT, resendIn)
                else language.text(Str.LOGIN_CODE_RESEND),
            )
          }
        }

        LoginState.Registering -> Text(language.text(Str.LOGIN_REGISTERING))

        is LoginState.Success -> Text(language.text(Str.STATE_IDLE))

        is LoginState.Linked -> Text(language.text(Str.LINK_TELEGRAM_OK))

        is LoginState.Failed -> {
          Text(
              text = language.text(loginFailureKey(state.reason)),
          )

          // A resumable failure retries through onLimitRetry and keeps the failure in place.
          // Otherwise the failure is dismissed and the flow restarts: the bot sign-in when no
          // email was involved, or the email form with the address filled in.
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
                    // Prefilling the address and opening the email form means the user only has to
                    // request a new code once Idle content shows again.
                    email.value = resumeEmail
                    emailMode.value = true
                  }
                }
              },
          ) { Text(language.text(Str.RETRY)) }

          // Switching account is offered only for resumable failures. It dismisses the failure
          // without retrying and reopens the email form when an address is known.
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
            ) { Text(language.text(Str.LOGIN_DEVICE_LIMIT_SWITCH_ACCOUNT)) }
          }
        }

        is LoginState.DeviceLimit -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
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
            DevicesContent(block) { askRevoke.value = it }
          }
          // The reinstall hint appears only when at least one listed device can be revoked.
          if (block.devices.any { it.revocable }) {
            Text(
                text = language.text(Str.LOGIN_DEVICE_LIMIT_REINSTALL_HINT),
                style = MaterialTheme.typography.bodySmall,
            )
          }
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
            // Retry is blocked while the state is busy. Cancel stays available at all times.
            OutlinedButton(onClick = onLimitRetry, enabled = !state.busy) {
              Text(language.text(Str.LOGIN_DEVICE_LIMIT_RETRY))
            }
            TextButton(onClick = onLimitCancel) {
              Text(language.text(Str.LOGIN_DEVICE_LIMIT_CANCEL))
            }
          }
        }
      }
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
