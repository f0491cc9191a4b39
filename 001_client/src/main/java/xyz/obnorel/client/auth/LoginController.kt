package xyz.obnorel.client.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.obnorel.client.api.ApiClient
import xyz.obnorel.client.api.ApiError
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.DeviceRegisterResponse
import xyz.obnorel.client.api.SessionResponse
import xyz.obnorel.client.auth.DeviceLimitProblem.REVOKE_FAILED
import xyz.obnorel.client.auth.DeviceLimitProblem.SIGN_IN_FAILED
import xyz.obnorel.client.auth.DeviceLimitProblem.STILL_FULL
import xyz.obnorel.client.auth.LoginFailure.DEVICE_LIMIT_REACHED
import xyz.obnorel.client.auth.LoginFailure.NETWORK
import xyz.obnorel.client.auth.LoginFailure.TIMED_OUT
import xyz.obnorel.client.auth.LoginState.Registering
import xyz.obnorel.client.platform.Clock
import xyz.obnorel.client.session.SessionRepository

/** Ceiling on replacing this install's id within a single login. */
private const val MAX_INSTALL_ID_REPLACEMENTS = 3

/**
 * In milliseconds, as passed to the poll delay: 2000 is two seconds.
 */
internal const val DEFAULT_POLL_INTERVAL_MILLIS = 2000L
internal const val DEFAULT_BOT_USERNAME = "example_login_helper"

// Default cancellation check: never cancelled.
internal val defaultIsCancelled: suspend () -> Boolean = { false }

// Default poll delay: the real coroutine delay.
internal val defaultPollDelay: suspend (Long) -> Unit = { millis -> delay(millis) }

/**
 * Drives sign-in (Telegram bot or email code), registration of this install
 * as a device and the device-limit picker as a state machine published
 * through [state].
 */
class LoginController(
    private val api: ApiClient,
    private val sessionRepo: SessionRepository,
    private val clock: Clock,
    private val platform: String,
    private val appVersion: String?,
    private val metered: suspend () -> Boolean = { false },
    private val botUsername: String = DEFAULT_BOT_USERNAME,
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
    /** Waits between confirmation polls. */
    private val sleep: suspend (Long) -> Unit = defaultPollDelay,
) {
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /** A signed-in session that is still being registered as a device. */
    private class PendingLogin(
        val jwt: String,
        val session: SessionResponse,
        /** Email the code was sent to; `null` for a Telegram sign-in. */
        val email: String?,
        /** Whether this round resumes a held token. */
        val resumed: Boolean,
        @Volatile var installIdOverride: String? = null,
        /** [sessionWrites] when this round started. */
        val sessionWritesAtStart: Int = 0,
    )

    /** Token from an email sign-in, kept after a failure so the sign-in can
     *  be resumed. */
    private class HeldToken(val jwt: String, val email: String, val installIdOverride: String?)

    @Volatile private var pending: PendingLogin? = null

    @Volatile private var held: HeldToken? = null

    /** Generation counter, bumped whenever session credentials are committed
     *  or cleared.  A registration compares it with the value captured when
     *  it started. */
    @Volatile private var sessionWrites = 0

    /** The address [requestEmailCode] last sent a code to, and when. */
    @Volatile private var lastCodeSent: Pair<String, Long>? = null

    /** Serialises the credential writes in [register] with [signOut]. */
    private val sessionLock = Mutex()

    // ----------------------------------------------------------- Telegram path

    /**
     * Starts the bot deep-link sign-in and waits for the user to confirm it.
     */
    suspend fun signIn(): LoginState {
        // An attempt is already in flight.
        if (
            _state.value is LoginState.Starting ||
            _state.value is LoginState.AwaitingConfirmation ||
            _state.value is LoginState.Registering
        ) {
            return _state.value
        }
        pending = null
        held = null
        _state.value = LoginState.Starting

        val start = try {
            api.tgStart(platform, appVersion)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return fail(LoginFailure.NETWORK)
        }

        // Only the start code goes into the link, after the "app_" prefix. The verify code is only
        // shown to the user.
        val deepLink = "https://t.me/$botUsername?start=app_${start.code}"
        // The 1_000L literal makes the product a Long, so a large ttlSeconds cannot overflow Int.
        val deadline = clock.nowMillis() + start.ttlSeconds * 1_000L
        _state.value = LoginState.AwaitingConfirmation(start.verifyCode, deepLink, start.ttlSeconds)

        val jwt = awaitConfirmation(
            code = start.code,
            deepLink = deepLink,
            verifyCode = start.verifyCode,
            deadlineMillis = deadline,
        ) { api.tgExchange(it).accessToken } ?: return _state.value

        return finishLogin(jwt, email = null, resumed = false)
    }

    /**
     * Links a Telegram account to the current session through the bot
     * deep-link flow, without replacing the current credentials.
     */
    suspend fun linkTelegram(): LoginState {
        if (_state.value is LoginState.Starting || _state.value is LoginState.AwaitingConfirmation) {
            return _state.value
        }
        _state.value = LoginState.Starting

        val start = try {
            api.tgStart(platform, appVersion)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return fail(LoginFailure.NETWORK)
        }
        val deepLink = "https://t.me/$botUsername?start=app_${start.code}"
        val deadline = clock.nowMillis() + start.ttlSeconds * 1_000L
        _state.value = LoginState.AwaitingConfirmation(start.verifyCode, deepLink, start.ttlSeconds)

        // Same confirmation loop as sign-in; only the confirmed step differs:
        // link instead of exchanging a token.
        val linked = awaitConfirmation(
            code = start.code,
            deepLink = deepLink,
            verifyCode = start.verifyCode,
            deadlineMillis = deadline,
            conflict = LoginFailure.LINK_CONFLICT,
        ) { api.tgLink(it) } ?: return _state.value

        // The published state returns to Idle; the merge report is only
        // handed to the caller.
        _state.value = LoginState.Idle
        // The merge result is returned but never published; observers of state see only Idle.
        return LoginState.Linked(linked.merged, linked.mergedAccountName)
    }

    // ------------------------------------------------------------- Email path

    suspend fun requestEmailCode(email: String): LoginState {
        // A fresh attempt supersedes whatever was abandoned.
        pending = null
        held = null
        val clean = email.trim()
        if (clean.isBlank()) return fail(LoginFailure.BAD_EMAIL, clean)

        _state.value = LoginState.Starting
        // Read before the request, so a failure can tell whether a code already went to this same
        // address.
        val priorAttempt = lastCodeSent?.first == clean
        try {
            api.emailRequest(clean)
            val sentAt = clock.nowMillis()
            // Recorded only after the request succeeded, so a failed send leaves the previous
            // address and time.
            lastCodeSent = clean to sentAt
            _state.value = LoginState.EmailCodeSent(clean, sentAtMillis = sentAt)
            return _state.value
        } catch (c: CancellationException) {
            throw c
        } catch (e: ApiError.RateLimited) {
            return fail(LoginFailure.TOO_OFTEN, clean, priorAttempt)
        } catch (e: ApiError) {
            return if (e.code == ApiErrorCode.TRANSPORT) {
                fail(LoginFailure.BAD_EMAIL, clean, priorAttempt)
            } else {
                fail(LoginFailure.NETWORK, clean, priorAttempt)
            }
        } catch (e: Exception) {
            return fail(LoginFailure.NETWORK, clean, priorAttempt)
        }
    }

    suspend fun signInWithEmailCode(email: String, code: String): LoginState {
        pending = null
        held = null
        val cleanEmail = email.trim()
        val cleanCode = code.trim()
        if (cleanEmail.isBlank() || cleanCode.isBlank()) {
            return fail(LoginFailure.BAD_CODE, cleanEmail, codeSent = true)
        }
        // Publishing Registering here makes a concurrent signIn() return instead of starting over.
        _state.value = LoginState.Registering

        val verified = try {
            api.emailVerify(cleanEmail, cleanCode)
        } catch (c: CancellationException) {
            throw c
        } catch (e: ApiError.Unauthorized) {
            return fail(LoginFailure.BAD_CODE, cleanEmail, codeSent = true)
        } catch (e: ApiError.RateLimited) {
            return fail(LoginFailure.TOO_OFTEN, cleanEmail, codeSent = true)
        } catch (e: Exception) {
            return fail(LoginFailure.NETWORK, cleanEmail, codeSent = true)
        }

        return finishLogin(verified.accessToken, cleanEmail, resumed = false)
    }

    // ------------------------------------------------------------- Registration

    /**
     * Shared tail for both login paths: fetch the session, then register.
     * [email] is carried along so a failure after the code was redeemed
     * can be resumed with the same token.
     */
    private suspend fun finishLogin(
        jwt: String,
        email: String?,
        resumed: Boolean,
        installIdOverride: String? = null,
    ): LoginState {
        _state.value = LoginState.Registering

        val session = try {
            // metered() is evaluated on every session fetch, including resumed ones.
            api.session(metered(), bearer = jwt)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A resumed token that is rejected is not offered again.
            if (resumed && e is ApiError.Unauthorized) return tokenRejected(email)
            return failAfterCode(LoginFailure.NETWORK, jwt, email, installIdOverride)
        }

        // Captures the generation now. In register, a round that lost ownership may only record
        // its issued token if this value is unchanged.
        val attempt = PendingLogin(jwt, session, email, resumed, installIdOverride, sessionWrites)
        pending = attempt
        // Fresh starts have neither from-state nor retry accounting.
        return register(attempt, from = null, autoRetried = false)
    }

    /**
     * One registration round.
     *
     * @param from the device-limit state the user acted on, or null for the
     *   first round.  Failures are judged against it.
     * @param autoRetried whether this round is already the automatic retry
     *   after a device-limit answer.
     */
    private suspend fun register(
        pending: PendingLogin,
        from: LoginState.DeviceLimit?,
        autoRetried: Boolean,
    ): LoginState {
        val (device, sentInstallId) = try {
            registerThisInstall(pending)
        } catch (c: CancellationException) {
            // Put the picker back as it was before the user acted.
            if (from != null) stay(pending, from, from.copy(revokingId = null, registering = false))
            throw c
        } catch (e: ApiError.DeviceLimitReached) {
            return showDeviceLimit(pending, from, autoRetried)
        } catch (e: Exception) {
            if (from == null) {
                // No picker on screen yet: fail the round.
                if (pending.resumed && e is ApiError.Unauthorized) {
                    // A resumed token that is rejected ends as TIMED_OUT and is not held for
                    // another resume.
                    return drop(pending, Registering, TIMED_OUT)
                }
                return drop(pending, Registering, NETWORK)
            }
            if (e is ApiError.Unauthorized) return drop(pending, from, TIMED_OUT)
            return stay(
                pending, from,
                from.copy(revokingId = null, registering = false, problem = SIGN_IN_FAILED),
            )
        }
        sessionLock.withLock {
            // Go on only while this round still owns the login, or when no
            // credentials were committed or cleared since it started.
            val mine = this.pending === pending
            if (!mine && sessionWrites != pending.sessionWritesAtStart) {
                return notMine()
            }
            // These two writes come before the ownership check below. A superseded round still
            // records the device token and install id the server issued, unless a commit or
            // sign-out bumped the generation since it started.
            sessionRepo.rememberIssuedToken(device.deviceToken)
            sessionRepo.adoptInstallId(sentInstallId)
            if (!mine) return notMine()
            // When acting from the picker, that exact picker state must still be on screen.
            // Otherwise another action has taken over and nothing is committed.
            if (from != null && !moveTo(from, Registering)) return notMine()
            // Committing credentials starts a new generation.
            sessionWrites++
            sessionRepo.setJwt(pending.jwt)
            sessionRepo.setDeviceToken(device.deviceToken)
            sessionRepo.setDeviceId(device.deviceId)
            // Cleared inside the lock, so a concurrent round or action that checks ownership
            // afterwards sees it no longer owns the login.
            this.pending = null
        }

        val subscription = pending.session.subscription
        _state.value = LoginState.Success(
            subscriptionActive = subscription.active,
            deviceLimit = device.deviceLimit,
            successorUrl = pending.session.successor?.url,
        )
        return _state.value
    }

    /**
     * Registers this install, replacing its id and trying again when the
     * server reports the id as already in use.  The number of replacements
     * per login is capped.  Returns the response and the install id sent.
     */
    private suspend fun registerThisInstall(
        pending: PendingLogin,
    ): Pair<DeviceRegisterResponse, String> {
        var installId = pending.installIdOverride ?: sessionRepo.installId()
        var conflicts = 0
        while (true) {
            try {
                return api.registerDevice(
                    platform = platform, installId = installId, appVersion = appVersion,
                    bearer = pending.jwt,
                    moveProofs = sessionRepo.ownershipProofs(),
                    handlesInstallInUse = true,
                ) to installId
            } catch (e: ApiError.InstallInUse) {
                // The counter is local to this call, so one round makes at most 3 replacements and
                // 4 register requests. The rethrown error falls into the generic failure branch in
                // register.
                if (this.pending !== pending || conflicts >= MAX_INSTALL_ID_REPLACEMENTS) throw e
                conflicts++
                val accountKey = jwtSubject(pending.jwt)
                installId = sessionRepo.replacementInstallId(installId, accountKey)
                // Later rounds of this login keep using the replacement.
                pending.installIdOverride = installId
            }
        }
    }

    /**
     * Fetch the device list and land on whichever state the account deserves:
     * the picker, an automatic retry, the still-full notice or a failure.
     */
    private suspend fun showDeviceLimit(
        pending: PendingLogin,
        from: LoginState.DeviceLimit?,
        autoRetried: Boolean,
    ): LoginState {
        if (this.pending !== pending) return notMine()
        // On a first round the screen still shows Registering, so every transition here is a
        // compare-and-set from that state.
        val fallback = from ?: Registering
        val currentList = try {
            api.devices(pending.jwt)
        } catch (c: CancellationException) {
            if (from != null) stay(pending, from, from.copy(revokingId = null, registering = false))
            throw c
        } catch (e: Exception) {
            if (from == null) {
                if (pending.resumed && e is ApiError.Unauthorized) {
                    return drop(pending, fallback, TIMED_OUT)
                }
                return drop(pending, fallback, DEVICE_LIMIT_REACHED)
            }
            if (e is ApiError.Unauthorized) return drop(pending, from, TIMED_OUT)
            return stay(
                pending, from,
                from.copy(revokingId = null, registering = false, problem = SIGN_IN_FAILED),
            )
        }
        // Checked again because the device fetch suspends and the login may have been abandoned
        // meanwhile.
        if (this.pending !== pending) return notMine()

        // An empty list or a limit below 1 offers nothing to pick and ends as
        // DEVICE_LIMIT_REACHED.
        if (currentList.devices.isNotEmpty() && currentList.deviceLimit >= 1) {
            val state = LoginState.DeviceLimit(
                devices = currentList.devices,
                deviceLimit = currentList.deviceLimit,
            )
            // With 3 devices and a limit of 3, the picker is shown. With 2 of 3, one automatic
            // retry runs first.
            return if (state.devices.size >= state.deviceLimit) {
                if (!moveTo(fallback, state)) return notMine()
                state
            } else if (!autoRetried) {
                // A slot is free by now: retry once, showing the picker as busy.
                val probing = state.copy(registering = true)
                if (!moveTo(fallback, probing)) return notMine()
                // autoRetried = true bounds this recursion: a second device-limit answer ends on
                // the picker or on STILL_FULL.
                register(pending, probing, autoRetried = true)
            } else {
                // The list has a slot, yet the retry was refused as well.
                val stillFull = state.copy(problem = STILL_FULL)
                if (moveTo(fallback, stillFull)) stillFull else notMine()
            }
        }

        return drop(pending, fallback, DEVICE_LIMIT_REACHED)
    }

    // -------------------------------------------------------------- User actions

    suspend fun revokeAndContinue(deviceId: Long): LoginState {
        val current = _state.value as? LoginState.DeviceLimit ?: return _state.value
        val pending = pending ?: return _state.value
        if (current.busy || current.devices.none { it.deviceId == deviceId }) return current

        val busy = current.copy(revokingId = deviceId, problem = null)
        // compareAndSet compares by equality. If the state changed since it was read, only one
        // caller starts a revoke.
        if (!_state.compareAndSet(current, busy)) return _state.value

        try {
            api.revokeDevice(deviceId, bearer = pending.jwt)
        } catch (c: CancellationException) {
            // Don't leave the tile greyed out.
            stay(pending, busy, current)
            throw c
        } catch (e: Exception) {
            if (e is ApiError.Unauthorized) return drop(pending, busy, TIMED_OUT)
            // A device already gone on the server frees the slot all the
            // same; any other failure keeps the user on the list.
            if (!alreadyGoneOnServer(e)) {
                return stay(pending, busy, current.copy(problem = REVOKE_FAILED))
            }
        }

        // Checked after the revoke call, which suspends; cancel or sign-out may have dropped this
        // login.
        if (this.pending !== pending) return notMine()

        // The revoked device is removed locally, and registering = true makes further taps return early
        // while registration runs.
        val shown = current.copy(
            devices = current.devices.filterNot { it.deviceId == deviceId },
            revokingId = null,
            registering = true,
            problem = null,
        )
        // Moves from the busy state published above, so a state changed during the revoke is left
        // alone.
        if (!moveTo(busy, shown)) return notMine()

        return register(pending, shown, autoRetried = false)
    }

    suspend fun retryRegistration(): LoginState {
        (_state.value as? LoginState.Failed)?.let { return resume(it) }
        val current = _state.value as? LoginState.DeviceLimit ?: return _state.value
        val pending = pending ?: return _state.value
        if (current.busy) return current

        val busy = current.copy(registering = true, problem = null)
        if (!_state.compareAndSet(current, busy)) return _state.value
        return register(pending, busy, autoRetried = false)
    }

    /**
     * Resumes a failed sign-in with the held token, if the failure allows it.
     */
    private suspend fun resume(state: LoginState.Failed): LoginState {
        val held = held ?: return state
        if (!state.resumable) return state

        if (!_state.compareAndSet(state, Registering)) return _state.value
        // Cleared before the retry so the same token cannot be resumed twice. resumed = true makes
        // a rejection of it end as TIMED_OUT.
        this.held = null
        return finishLogin(held.jwt, held.email, resumed = true, installIdOverride = held.installIdOverride)
    }

    /**
     * The user closes the device picker without choosing.
     */
    fun cancelDeviceLimit() {
        // Retries the compare-and-set until it wins, or stops once the picker is no longer shown.
        while (true) {
            val current = _state.value as? LoginState.DeviceLimit ?: return
            if (_state.compareAndSet(current, LoginState.Idle)) break
        }
        // Cleared after leaving the picker, so a round still in flight finds it no longer owns the
        // login.
        pending = null
    }

    // ----------------------------------------------------------------- Internals

    private fun moveTo(from: LoginState, next: LoginState): Boolean =
        _state.compareAndSet(from, next)

    /** What to report when this round no longer owns the screen; a success
     *  or a device list on screen is reported as Idle. */
    private fun notMine(): LoginState =
        _state.value.takeUnless { it is LoginState.Success || it is LoginState.DeviceLimit }
            ?: LoginState.Idle

    /**
     * Move from [expected] to [next] only if [pending] is still the current
     * round.
     */
    private fun stay(pending: PendingLogin, expected: LoginState, next: LoginState): LoginState =
        if (this.pending === pending && moveTo(expected, next)) next else notMine()

    /**
     * Drop [pending] with a failure, but only if it is still the current
     * round.
     */
    private fun drop(pending: PendingLogin, expected: LoginState, reason: LoginFailure): LoginState {
        if (this.pending !== pending) return notMine()
        // A rejected token ends as TIMED_OUT and releases any held token instead of holding it.
        val dropped = if (reason == TIMED_OUT) {
            tokenRejected(pending.email, expected)
        } else {
            failAfterCode(reason, pending.jwt, pending.email, pending.installIdOverride, expected)
        }
        // Cleared only when the failure actually made it onto the screen.
        if (dropped is LoginState.Failed && this.pending === pending) this.pending = null
        return dropped.takeIf { it is LoginState.Failed } ?: notMine()
    }

    /**
     * Fail after a token was issued.  With an email the token is held so the
     * failure can be resumed; the hold is released again if the published
     * failure turned out not to be resumable.
     */
    private fun failAfterCode(
        reason: LoginFailure,
        jwt: String,
        email: String?,
        installIdOverride: String?,
        expected: LoginState? = null,
    ): LoginState {
        // A Telegram sign-in has no email, so its token is never held for resuming.
        if (email == null) return fail(reason, expected = expected)
        val token = HeldToken(jwt, email, installIdOverride)
        held = token
        val failed = fail(reason, email, resumable = true, expected = expected)
        if ((failed as? LoginState.Failed)?.resumable != true) {
            // The identity check keeps a newer hold made by another round from being released
            // here.
            if (held === token) held = null
        }
        return failed
    }

    private fun tokenRejected(email: String?, expected: LoginState? = null): LoginState {
        held = null
        return fail(TIMED_OUT, email, expected = expected)
    }

    /**
     * Runs [attempt] with the start code every [pollIntervalMillis] until the
     * user confirms in the bot or the deadline passes.  Returns the attempt's
     * result, or null after publishing a failure.
     */
    private suspend fun <T> awaitConfirmation(
        code: String,
        deepLink: String,
        verifyCode: String,
        deadlineMillis: Long,
        /** Failure reported when the attempt answers with a device-limit error. */
        conflict: LoginFailure = LoginFailure.DEVICE_LIMIT_REACHED,
        attempt: suspend (String) -> T,
    ): T? {
        while (true) {
            try {
                return attempt(code)
            } catch (c: CancellationException) {
                throw c
            } catch (e: ApiError.NotConfirmed) {
                // Not confirmed yet; keep polling.
            } catch (e: ApiError.NotFound) {
                fail(LoginFailure.UNKNOWN_USER)
                return null
            } catch (e: ApiError.DeviceLimitReached) {
                fail(conflict)
                return null
            } catch (e: Exception) {
                fail(LoginFailure.NETWORK)
                return null
            }

            // Stops when the next poll would land at or past the deadline. With a 60 s deadline
            // and a 2_000 ms interval, a check at 58_000 ms gives 58_000 + 2_000 >= 60_000, so it
            // times out without polling again.
            if (clock.nowMillis() + pollIntervalMillis >= deadlineMillis) {
                fail(LoginFailure.TIMED_OUT)
                return null
            }
            sleep(pollIntervalMillis)
            _state.value = LoginState.AwaitingConfirmation(
                verifyCode = verifyCode,
                deepLink = deepLink,
                secondsLeft = (deadlineMillis - clock.nowMillis()).coerceAtLeast(0) / 1_000,
            )
        }
    }

    /**
     * Clears the session and abandons any sign-in in progress.
     */
    suspend fun signOut() {
        // Cleared before taking the lock, so a register in flight already fails its ownership
        // check.
        pending = null
        held = null
        // Under the same lock as the commit in [register], so a registration
        // in flight sees the new generation.
        sessionLock.withLock {
            // Bumped under the lock: a round that lost ownership and started in the old generation
            // records nothing.
            sessionWrites++
            sessionRepo.clearSession()
        }
        _state.value = LoginState.Idle
    }

    /**
     * Leaves a failure without retrying.  A failure after an email code was
     * sent goes back to the code screen; anything else goes to Idle.
     */
    fun dismissFailure() {
        val failure = _state.value as? LoginState.Failed ?: return
        val email = failure.email
        held = null
        _state.value = when {
            // Without a sent code, or without an address, there is no code screen to return to.
            !failure.codeSent || email.isNullOrBlank() -> LoginState.Idle
            // Reuse the send time only when it belongs to this address.
            else -> {
                val (anchorEmail, sentAt) = lastCodeSent ?: null to null
                // A send time recorded for a different address is not reused; the resend time
                // becomes 0.
                val resendAt = if (anchorEmail == email) sentAt ?: 0L else 0L
                LoginState.EmailCodeSent(email = email, sentAtMillis = resendAt)
            }
        }
    }

    private fun fail(
        reason: LoginFailure,
        email: String? = null,
        codeSent: Boolean = false,
        resumable: Boolean = false,
        /** State to replace; `null` writes the failure unconditionally. */
        expected: LoginState? = null,
    ): LoginState {
        val failure = LoginState.Failed(reason, email, codeSent, resumable)
        // With no expected state the failure overwrites the screen. Otherwise it replaces only
        // that exact state.
        if (expected == null) _state.value = failure else moveTo(expected, failure)
        // Report the state actually on screen, which is not the failure if
        // the compare-and-set lost.
        return _state.value
    }
}
