/*
 * Formats activity-log lines for the device-limit flow: one when the device list is shown, and one
 * for the state reached after an unlink or retry.
 */
package xyz.obnorel.client.auth

/** Log lines for the device-limit replacement flow. */
internal fun deviceLimitLogLine(state: LoginState.DeviceLimit): String =
    "sign-in: device limit — ${state.devices.size} of ${state.deviceLimit}, list shown"

/**
 * Any other state logs its class simple name, or "unknown" when that is null.
 */
internal fun deviceLimitOutcomeLogLine(result: LoginState): String =
    "sign-in: after unlink/retry — " +
        when (result) {
            is LoginState.Success -> "signed in"
            is LoginState.DeviceLimit ->
                "still at the limit, ${result.devices.size} of ${result.deviceLimit}" +
                    (result.problem?.let { ", ${it.name}" } ?: "")

            is LoginState.Failed -> "failed, ${result.reason.name}"
            else -> result::class.simpleName ?: "unknown"
        }
