package xyz.obnorel.client.design.present

import xyz.obnorel.client.auth.DeviceLimitProblem
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.DeviceItem
import xyz.obnorel.client.design.DevicesBlock
import xyz.obnorel.client.design.revokeOtherDeviceConfirmText
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/**
 * One gate, two scenarios: the device limit is reached, or there is room again.
 * Which one is shown is decided purely by arithmetic: if there is room, the
 * "k of n" wording is not used.
 */
internal fun deviceLimitBlock(language: LanguageChoice, state: LoginState.DeviceLimit): DevicesBlock {
    // Room counts as freed only when fewer devices are listed than the limit allows. With 2
    // devices and a limit of 3, the free wording is used; with 3 of 3, the "k of n" wording stays.
    val roomFreed = state.devices.size < state.deviceLimit
    val title = if (roomFreed) Str.LOGIN_DEVICE_LIMIT_FREE_TITLE else Str.LOGIN_DEVICE_LIMIT_TITLE
    val notice = when {
        roomFreed && state.registering -> text(language, Str.LOGIN_DEVICE_LIMIT_FREE_BUSY)
        roomFreed -> text(language, Str.LOGIN_DEVICE_LIMIT_FREE_BODY)
        // The plural body also needs the count still to be freed; exactly one to free uses the
        // two-number form.
        state.toFree > 1 -> text(
            language,
            Str.LOGIN_DEVICE_LIMIT_BODY_MANY,
            state.devices.size,
            state.deviceLimit,
            state.toFree
        )
        else -> text(language, Str.LOGIN_DEVICE_LIMIT_BODY, state.devices.size, state.deviceLimit)
    }
    return DevicesBlock(
        title = text(language, title),
        summary = notice,
        error = when (state.problem) {
            null -> null
            DeviceLimitProblem.SIGN_IN_FAILED -> text(language, Str.LOGIN_DEVICE_LIMIT_RETRY_FAILED)
            DeviceLimitProblem.STILL_FULL -> text(language, Str.LOGIN_DEVICE_LIMIT_STILL_FULL)
            DeviceLimitProblem.REVOKE_FAILED -> text(language, Str.DEVICE_REVOKE_FAILED)
        },
        devices = state.devices.map { device ->
            val name = device.installHint ?: device.platform
            DeviceItem(
                id = device.deviceId,
                title = name,
                subtitle = device.lastSeenAt?.let {
                    text(language, Str.DEVICE_SEEN, device.platform, seenDate(it))
                } ?: text(language, Str.DEVICE_NEVER_SEEN, device.platform),
                isThisDevice = false,
                revokeLabel = text(language, Str.ACTION_REVOKE_DEVICE),
                revokingLabel = device.deviceId.takeIf { it == state.revokingId }
                    ?.let { text(language, Str.DEVICE_REVOKING) },
                revokeConfirm = if (roomFreed) null else {
                    revokeOtherDeviceConfirmText(language, name)
                },
                // Confirmation is only asked while the limit is still reached.
                revocable = !roomFreed
            )
        }
    )
}

/** The ISO date becomes a European one ("18.07.2026"); anything else is returned as is. */
fun seenDate(iso: String): String {
    // Only the dash positions are checked, not the digits, and anything after the tenth character,
    // such as a time part, is dropped.
    if (iso.length >= 10 && iso[4] == '-' && iso[7] == '-') {
        return "${iso.substring(8, 10)}.${iso.substring(5, 7)}.${iso.substring(0, 4)}"
    }
    return iso
}
