/*
 * Shows a two-button confirmation dialog whose strings come from a ConfirmText, and builds that
 * ConfirmText for three account actions from localized string keys. Callers pass a builder's
 * result and two callbacks to ConfirmDialog. The dialog keeps no state, so the caller must stop
 * composing it to close it.
 */
package xyz.obnorel.client.design

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/**
 * UI tests can find the action and cancel buttons by these tags instead of by their labels, which
 * change with the language.
 */
const val CONFIRM_ACTION_TAG = "confirm-action"

const val CONFIRM_CANCEL_TAG = "confirm-cancel"

@Composable
fun ConfirmDialog(
	text: ConfirmText,
	onConfirm: () -> Unit,
	onDismiss: () -> Unit,
) {
	// The back press, a tap outside and the cancel button all call onDismiss, so the caller
	// handles a single close path.
	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text(text.title) },
		text = { Text(text.body, modifier = Modifier.widthIn(min = 300.dp, max = 420.dp)) },
		confirmButton = {
			TextButton(onClick = onDismiss, modifier = Modifier.testTag(CONFIRM_CANCEL_TAG)) {
				Text(text.cancelLabel)
			}
		},
		dismissButton = {
			TextButton(onClick = onConfirm, modifier = Modifier.testTag(CONFIRM_ACTION_TAG)) {
				Text(text.confirmLabel)
			}
		},
	)
}

fun signOutConfirmText(language: LanguageChoice): ConfirmText =
	ConfirmText(
		title = text(language, Str.SIGN_OUT_CONFIRM_TITLE),
		body = text(language, Str.SIGN_OUT_CONFIRM_BODY),
		confirmLabel = text(language, Str.ACTION_SIGN_OUT),
		cancelLabel = text(language, Str.ACTION_CANCEL),
	)

/**
 * Only this builder passes an extra argument, deviceTitle, to text for the title.
 */
fun revokeOtherDeviceConfirmText(
	language: LanguageChoice,
	deviceTitle: String,
): ConfirmText =
	ConfirmText(
		title = text(language, Str.REVOKE_OTHER_CONFIRM_TITLE, deviceTitle),
		body = text(language, Str.REVOKE_OTHER_CONFIRM_BODY),
		confirmLabel = text(language, Str.ACTION_REVOKE_DEVICE),
		cancelLabel = text(language, Str.ACTION_CANCEL),
	)

fun revokeThisDeviceConfirmText(language: LanguageChoice): ConfirmText =
	ConfirmText(
		title = text(language, Str.REVOKE_THIS_CONFIRM_TITLE),
		body = text(language, Str.REVOKE_THIS_CONFIRM_BODY),
		confirmLabel = text(language, Str.ACTION_REVOKE_THIS_DEVICE),
		cancelLabel = text(language, Str.ACTION_CANCEL),
	)
