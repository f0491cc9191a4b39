package xyz.obnorel.client.design

/**
 * Settings → Account block: the account id label, a link affordance, the verification
 * code and a sign-out control with an optional confirmation. Every label/status is
 * supplied by the caller.
 */
data class AccountBlock(
    /** Section title. */
    val title: String,
    /** Caption above the id row. */
    val linkHint: String,
    /** The account id label. */
    val linkLabel: String,
    /** Link status badge. */
    val linkStatus: String? = null,
    /** Prompt shown above the verification code. */
    val verifyPrompt: String? = null,
    /** The verification code. */
    val verifyCode: String? = null,
    /** "Open bot" call-to-action label. */
    val openBotLabel: String? = null,
    /** Sign-out control label. */
    val signOutLabel: String,
    /** Whether the account is already linked. */
    val alreadyLinked: Boolean = false,
    /** Text shown for the already-linked state. */
    val alreadyLinkedText: String? = null,
    /** Label of the delete-account control. */
    val deleteAccountLabel: String? = null,
    /** Confirmation text for sign-out. */
    val signOutConfirm: ConfirmText? = null,
)
