package xyz.obnorel.client.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/**
 * The RowScope receiver means this can only be called from row content, such as a button's content
 * lambda.
 */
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

private fun confirmTabValue(confirmTab: MutableState<ConfirmTab>): ConfirmTab = confirmTab.value

/**
 * Writing through the MutableState makes any composable that read confirmTab.value recompose with
 * the new tab.
 */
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

@Composable
private fun RowScope.ResendCodeButtonText(resendIn: Int, language: LanguageChoice) {
    // While the resend cooldown is running, show the remaining seconds.
    Text(
        if (resendIn > 0) {
            text(language, Str.ACTION_SEND_CODE_AGAIN_IN, resendIn)
        } else {
            // A zero or negative resendIn falls through to the label without a count, so the text
            // never shows a non-positive number of seconds.
            text(language, Str.ACTION_SEND_CODE_AGAIN)
        }
    )
}

@Composable
private fun RowScope.RetryButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_RETRY))
}

@Composable
private fun RowScope.CancelButtonText(language: LanguageChoice) {
    Text(text(language, Str.ACTION_CANCEL))
}
