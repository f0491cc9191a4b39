/*
 * Turns a flat set of app-state values into one SettingsModel of localized strings, so the
 * settings UI gets ready-to-show text and flags. Each section is built straight from the
 * parameters: connection switches, app and update info, language choices, account, diagnostics,
 * devices and trusted networks. The account and devices sections are null while signed out, and
 * diagnostics and devices are also null until their data exists, rather than shown empty. The
 * switch ids come from the constants declared below, and humanDate formats each device's last-seen
 * time.
 */
package xyz.obnorel.client.desktop.ui

import xyz.obnorel.client.api.DevicesResponse
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.AccountBlock
import xyz.obnorel.client.design.ChoiceItem
import xyz.obnorel.client.design.DeviceItem
import xyz.obnorel.client.design.DevicesBlock
import xyz.obnorel.client.design.DiagnosticsBlock
import xyz.obnorel.client.design.SettingsModel
import xyz.obnorel.client.design.SwitchItem
import xyz.obnorel.client.design.TrustedNetworksBlock
import xyz.obnorel.client.design.revokeOtherDeviceConfirmText
import xyz.obnorel.client.design.revokeThisDeviceConfirmText
import xyz.obnorel.client.design.signOutConfirmText
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.design.strings.textOf
import xyz.obnorel.client.settings.LanguagePreference

/** Builds the full desktop settings model from the current app state. */
fun settingsModelFrom(
    language: LanguageChoice,
    preference: LanguagePreference,
    signedIn: Boolean,
    fullTunnelEnabled: Boolean,
    autoConnectEnabled: Boolean,
    killSwitchEnabled: Boolean,
    autoStartEnabled: Boolean,
    appVersion: String,
    updateStatus: Phrase?,
    updateBusy: Boolean = false,
    login: LoginState,
    linkState: Phrase?,
    diagnosticsReport: String?,
    diagnosticsSavedTo: Phrase?,
    /** Loaded device list; null while not loaded. */
    devices: DevicesResponse?,
    devicesFailed: Boolean,
    /** Id of this installation; marks its row in the device list. */
    thisDeviceId: Long?,
    revokeFailed: Boolean = false,
    revokingDeviceIds: Set<Long> = emptySet(),
    currentNetwork: String? = null,
    wifiNameHidden: Boolean = false,
    trustedNetworks: Set<String> = emptySet(),
    /** Whether the signed-in account has Telegram linked. */
    telegramLinked: Boolean = false,
    /** When set, the full-tunnel switch is shown off and, if the user enabled
     *  it, a warning is shown. */
    fullTunnelDegraded: Boolean = false,
): SettingsModel = SettingsModel(
    title = text(language, Str.SETTINGS_TITLE),
    backLabel = text(language, Str.ACTION_BACK),
    connectionTitle = text(language, Str.SETTINGS_CONNECTION_SECTION),
    switches = listOf(
        SwitchItem(
            id = SWITCH_FULL_TUNNEL,
            title = text(language, Str.SETTINGS_FULL_TUNNEL),
            hint = text(language, Str.SETTINGS_FULL_TUNNEL_HINT),
            checked = fullTunnelEnabled && !fullTunnelDegraded,
            warning = if (fullTunnelEnabled && fullTunnelDegraded) {
                // The warning appears only when the user turned full tunnel on but it is degraded:
                // enabled true and degraded true gives an unchecked switch plus this warning,
                // while enabled false and degraded true gives an unchecked switch and no warning.
                text(language, Str.SETTINGS_FULL_TUNNEL_DEGRADED)
            } else {
                null
            },
        ),
        SwitchItem(
            id = SWITCH_KILL_SWITCH,
            title = text(language, Str.SETTINGS_KILL_SWITCH),
            hint = text(language, Str.SETTINGS_KILL_SWITCH_HINT),
            checked = killSwitchEnabled,
        ),
        SwitchItem(
            id = SWITCH_AUTOCONNECT,
            title = text(language, Str.SETTINGS_AUTOCONNECT),
            hint = text(language, Str.SETTINGS_AUTOCONNECT_HINT),
            checked = autoConnectEnabled,
        ),
        SwitchItem(
            id = SWITCH_AUTOSTART,
            title = text(language, Str.SETTINGS_AUTOSTART),
            hint = text(language, Str.SETTINGS_AUTOSTART_HINT),
            checked = autoStartEnabled,
        ),
    ),
    appTitle = text(language, Str.SETTINGS_APP_SECTION),
    versionLine = text(language, Str.SETTINGS_VERSION, appVersion),
    checkUpdateLabel = text(language, Str.ACTION_CHECK_UPDATE),
    updateStatus = textOf(language, updateStatus),
    updateBusy = updateBusy,
    languageTitle = text(language, Str.SETTINGS_LANGUAGE),
    languages = LanguagePreference.entries.map { choice ->
        ChoiceItem(
            id = choice.name,
            label = text(
                language,
                when (choice) {
                    // This `when` is exhaustive over LanguagePreference, so adding a preference
                    // entry fails to compile until it is given a label here.
                    LanguagePreference.SYSTEM -> Str.LANGUAGE_SYSTEM
                    LanguagePreference.RUSSIAN -> Str.LANGUAGE_RUSSIAN
                    LanguagePreference.ENGLISH -> Str.LANGUAGE_ENGLISH
                },
            ),
            selected = preference == choice,
        )
    },
    account = if (!signedIn) {
        // Signed out means no account section, whatever the login state holds.
        null
    } else {
        // The verify prompt, code and open-bot label are filled only while login is
        // AwaitingConfirmation; every other state leaves all three null.
        val awaiting = login as? LoginState.AwaitingConfirmation
        AccountBlock(
            title = text(language, Str.SETTINGS_ACCOUNT_SECTION),
            linkHint = text(language, Str.LINK_TELEGRAM_HINT),
            linkLabel = text(language, Str.ACTION_LINK_TELEGRAM),
            linkStatus = textOf(language, linkState),
            verifyPrompt = if (awaiting != null) text(language, Str.LOGIN_VERIFY_PROMPT) else null,
            verifyCode = awaiting?.verifyCode,
            openBotLabel = if (awaiting != null) text(language, Str.ACTION_OPEN_BOT) else null,
            signOutLabel = text(language, Str.ACTION_SIGN_OUT),
            alreadyLinked = telegramLinked,
            alreadyLinkedText = text(language, Str.TELEGRAM_ALREADY_LINKED),
            deleteAccountLabel = text(language, Str.ACTION_DELETE_ACCOUNT),
            signOutConfirm = signOutConfirmText(language),
        )
    },
    diagnostics = if (diagnosticsReport == null) {
        // The diagnostics block stays hidden until a report string has been produced.
        null
    } else {
        DiagnosticsBlock(
            title = text(language, Str.SETTINGS_DIAGNOSTICS),
            hint = text(language, Str.SETTINGS_DIAGNOSTICS_HINT),
            report = diagnosticsReport,
            copyLabel = text(language, Str.ACTION_COPY_REPORT),
            saveLabel = text(language, Str.ACTION_SAVE_REPORT),
            savedTo = textOf(language, diagnosticsSavedTo),
        )
    },
    devices = if (!signedIn) {
        // Devices are hidden while signed out, even if a list or failure flag is still held.
        null
    } else if (devices != null || devicesFailed) {
        // The block shows once the list has loaded or loading failed. On a failure with no list,
        // the summary counts 0 of 0 and the list is empty. If both a list and the failure flag are
        // present, both are shown.
        DevicesBlock(
            title = text(language, Str.SETTINGS_DEVICES),
            summary = text(
                language,
                Str.DEVICES_SUMMARY,
                devices?.devices?.size ?: 0,
                devices?.deviceLimit ?: 0,
            ),
            error = if (devicesFailed) text(language, Str.DEVICES_LOAD_FAILED) else null,
            actionError = if (revokeFailed) text(language, Str.DEVICE_REVOKE_FAILED) else null,
            revokeThisConfirm = revokeThisDeviceConfirmText(language),
            devices = devices?.devices?.map { device ->
                val isThis = thisDeviceId != null && device.deviceId == thisDeviceId
                // A null thisDeviceId marks no row as this device.
                val title = if (isThis) {
                    text(language, Str.DEVICE_THIS_ONE)
                } else {
                    // Other devices use their install hint as the title, or the platform when the
                    // hint is null.
                    device.installHint ?: device.platform
                }
                // The title chosen above also feeds the per-device confirmation text, so this
                // device's confirm text uses the localized this-device label rather than its hint.
                DeviceItem(
                    id = device.deviceId,
                    title = title,
                    subtitle = device.lastSeenAt?.let {
                        // A timestamp such as yyyy-MM-ddThh:mm:ssZ is shown as dd.MM.yyyy beside
                        // the platform; a null lastSeenAt falls through to the never-seen text.
                        text(language, Str.DEVICE_SEEN, device.platform, humanDate(it))
                    } ?: text(language, Str.DEVICE_NEVER_SEEN, device.platform),
                    isThisDevice = isThis,
                    revokeLabel = text(
                        language,
                        if (isThis) Str.ACTION_REVOKE_THIS_DEVICE else Str.ACTION_REVOKE_DEVICE,
                    ),
                    revokingLabel = if (revokingDeviceIds.contains(device.deviceId)) {
                        // Revoking state is tracked per device id in a set, so several rows can
                        // show the revoking label at once.
                        text(language, Str.DEVICE_REVOKING)
                    } else {
                        null
                    },
                    // This device relies on the block-level confirmation.
                    revokeConfirm = if (isThis) null else revokeOtherDeviceConfirmText(language, title),
                )
            } ?: emptyList(),
        )
    } else {
        // Signed in, but the list has neither loaded nor failed yet.
        null // not loaded yet
    },
    trusted = TrustedNetworksBlock(
        title = text(language, Str.SETTINGS_TRUSTED_TITLE),
        hint = text(language, Str.SETTINGS_TRUSTED_HINT),
        currentNetwork = currentNetwork,
        currentTrusted = currentNetwork != null &&
            trustedNetworks.any { it.equals(currentNetwork, ignoreCase = true) },
        currentLabel = if (currentNetwork != null) {
            // The trust check is case-insensitive, so a stored "HomeNet" marks the current SSID
            // "homenet" as trusted. The same comparison below keeps it out of the others list.
            // With no current network, nothing is filtered out and every trusted network goes to
            // others.
            text(language, Str.TRUSTED_CURRENT, currentNetwork)
        } else {
            ""
        },
        noNetworkText = text(language, Str.TRUSTED_NO_NETWORK),
        // Only meaningful while we can't see any SSID — nothing to explain
        // otherwise.
        noNameText = if (currentNetwork == null && wifiNameHidden) {
            // The hidden-name text is shown only when no SSID is known and the system reports the
            // Wi-Fi name as hidden.
            text(language, Str.TRUSTED_NAME_HIDDEN)
        } else {
            null
        },
        openSettingsLabel = text(language, Str.ACTION_OPEN_SYSTEM_SETTINGS),
        toggleLabel = text(language, Str.TRUSTED_TOGGLE),
        // Trusted networks other than the current one, sorted.
        others = trustedNetworks
            .filterNot { it.equals(currentNetwork, ignoreCase = true) }
            .sorted(),
        forgetLabel = text(language, Str.ACTION_FORGET_NETWORK),
    ),
)

/** Formats an ISO timestamp as "dd.MM.yyyy" without a date library; returns
 *  the input unchanged if its date part doesn't have three parts. */
fun humanDate(iso: String): String {
    // substringBefore returns the whole string when there is no 'T', so a bare date passes through
    // unchanged.
    val date = iso.substringBefore('T') // "2026-06-06T12:23:06.0Z" -> "2026-06-06"
    val parts = date.split('-')
    // Only the part count is checked, not digits: "a-b-c" becomes "c.b.a", while a string that
    // splits into one part or more than three is returned as given.
    return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else iso
}

/**
 * Stable ids that identify each switch in the model, independent of the localized titles.
 */
const val SWITCH_FULL_TUNNEL = "full_tunnel"
const val SWITCH_KILL_SWITCH = "kill_switch"
const val SWITCH_AUTOCONNECT = "autoconnect"
const val SWITCH_AUTOSTART = "autostart"

/** [Phrase] text in [language], for the mapper's argument form. */
private fun textOf(language: LanguageChoice, phrase: Phrase?): String? = language.textOf(phrase)
