/*
 * Models the login flow as a closed set of states, so a `when` over them can cover every case.
 * Each data state carries its own details, such as a verification code, a device list or a failure
 * reason.
 */
package xyz.obnorel.client.auth

import xyz.obnorel.client.api.DeviceDto

sealed class LoginState {
    data object Idle : LoginState()
    data object Starting : LoginState()
    data class AwaitingConfirmation(
        val verifyCode: String,
        val deepLink: String,
        val secondsLeft: Long,
    ) : LoginState()
    data object Registering : LoginState()
    data class Success(
        val subscriptionActive: Boolean,
        val deviceLimit: Int,
        val successorUrl: String?,
    ) : LoginState()

    data class Failed(
        val reason: LoginFailure,
        val email: String? = null,
        val codeSent: Boolean = false,
        val resumable: Boolean = false,
    ) : LoginState()

    data class DeviceLimit(
        val devices: List<DeviceDto>,
        val deviceLimit: Int,
        val revokingId: Long? = null,
        val registering: Boolean = false,
        val problem: DeviceLimitProblem? = null,
    ) : LoginState() {
        /**
         * True while either a revoke or a registration is in progress.
         */
        val busy: Boolean get() = revokingId != null || registering
        /**
         * Counts the devices to free, with room for one more: for 5 devices and a limit of 3, that
         * is 5 - 3 + 1 = 3, and never below 1.
         */
        val toFree: Int get() = (devices.size - deviceLimit + 1).coerceAtLeast(1)
    }

    data class EmailCodeSent(val email: String, val sentAtMillis: Long = 0L) : LoginState()

    data class Linked(val merged: Boolean, val mergedAccountName: String? = null) : LoginState()
}
