package xyz.obnorel.client.auth

import java.util.concurrent.CancellationException

import xyz.obnorel.client.api.ApiError

/** The [SignOutReason] wire string plus a tunnel note, for the log. */
internal fun signOutLogLine(
    reason: SignOutReason,
    tunnelWasUp: Boolean,
): String = "signed out — ${reason.wire}" + if (tunnelWasUp) ", tunnel stopped" else ""

/** Is a revoke failure just "the server no longer knows this device"? Only an
 * [ApiError.NotFound] whose detail mentions `unknown_device` counts; anything
 * else is a genuine failure. */
internal fun alreadyGoneOnServer(e: Throwable): Boolean =
    e is ApiError.NotFound && e.detail.contains("unknown_device")

/**
 * Revoke [deviceId], signing this device out when it is the one revoked, and
 * write one line to the activity log. [revoke] is the raw call, [signOut] the
 * sign-out action and [log] the activity log.
 *
 * - [RevokeOutcome.REVOKED] — another device was unlinked (or this client
 *   doesn't know its own id); no sign-out.
 * - [RevokeOutcome.SIGNED_OUT] — this device was unlinked, or the server
 *   already reports it as unknown; this device is signed out.
 * - [RevokeOutcome.FAILED] — any other failure; nothing is signed out.
 *
 * A `CancellationException` from [revoke] is always rethrown.
 */
internal suspend fun revokeDeviceFromSettings(
    deviceId: Long,
    thisDeviceId: Long?,
    revoke: suspend (Long) -> Unit,
    signOut: suspend () -> Unit,
    log: (String) -> Unit,
): RevokeOutcome {
    // A null own id never matches, so when this client doesn't know its id, every revoke counts as
    // another device and never signs out.
    val same = thisDeviceId != null && deviceId == thisDeviceId
    try {
        revoke(deviceId)
    } catch (e: CancellationException) {
        // Rethrow before the general handler, or a cancelled revoke would be logged and returned
        // as FAILED.
        throw e
    } catch (e: Exception) {
        // Only when this IS our own device can a 404 mean "already
        // gone" — never invent success for anyone else's revoke.
        if (!same || !alreadyGoneOnServer(e)) {
            log("revoke device failed — ${e.message}")
            return RevokeOutcome.FAILED
        }
        log("device unlinked — this one was already gone on the server, signing out")
        // The log line is written first, so it is kept even if signOut throws.
        signOut()
        return RevokeOutcome.SIGNED_OUT
    }
    if (!same) {
        log(
            if (thisDeviceId == null) {
                "device unlinked — own id unknown"
            } else {
                "device unlinked — another device"
            },
        )
        return RevokeOutcome.REVOKED
    }
    log("device unlinked — this one, signing out")
    signOut()
    return RevokeOutcome.SIGNED_OUT
}
