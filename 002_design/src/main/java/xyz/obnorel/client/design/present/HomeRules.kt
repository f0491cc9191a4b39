package xyz.obnorel.client.design.present

import kotlin.math.max
import xyz.obnorel.client.api.ApiErrorCode
import xyz.obnorel.client.api.NewsDto
import xyz.obnorel.client.design.HomeOffer
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.design.strings.textOf
import xyz.obnorel.client.state.AppState

/**
 * The home screen's one contextual offer: a signed-in state with a known
 * trial level proposes either the trial or, without eligibility, a
 * subscription. Every other state gets no offer.
 */
fun offerFor(
    language: LanguageChoice,
    state: AppState,
    trial: TrialOffer?,
): HomeOffer? =
    when {
        // available=false means the trial can't be offered: show the payment CTA instead.
        state == AppState.SignedIn && trial != null ->
            if (trial.available) {
                HomeOffer(
                    title = language.text(Str.TRIAL_TITLE),
                    body = language.text(Str.TRIAL_BODY),
                    action = language.text(Str.ACTION_START_TRIAL),
                    busy = trial.busy,
                    error = language.textOf(trial.error),
                )
            } else {
                HomeOffer(
                    title = language.text(Str.SUBSCRIPTION_NEEDED_TITLE),
                    body = language.text(Str.SUBSCRIPTION_NEEDED_BODY),
                    action = language.text(Str.ACTION_SUBSCRIBE),
                    error = language.textOf(trial.error),
                )
            }
        else -> null
    }

/**
 * The badge on the announcements entry. It counts posts newer than the last
 * seen one and, once the membership state is known, flags an unaccepted
 * invitation too, so an invite never hides behind "no new posts". Without
 * any news data it only marks a never-visited entry.
 */
fun channelBadgeFor(
    news: NewsDto?,
    visited: Boolean,
    lastSeenPostId: Long,
): Int {
    // With no news, or neither field known, the badge only marks an unvisited entry: 1 until
    // visited, then 0.
    if (news == null || (news.latestPostId == null && news.joined == null)) {
        return if (visited) 0 else 1
    }
    // Id gap floored at zero: latest 105 with 100 seen gives 5, and a seen id ahead of the latest
    // gives 0.
    val fresh = news.latestPostId?.let { (it - lastSeenPostId).coerceAtLeast(0) } ?: 0L
    // A null joined is unknown membership and raises no flag.
    val invite = if (news.joined == false) 1L else 0L
    // The larger value, not the sum, capped at 99: a gap of 250 shows 99, and a pending invite
    // alone shows 1.
    return max(fresh, invite).coerceAtMost(99).toInt()
}

/** The page describing account deletion. */
const val DELETE_ACCOUNT_URL = "https://vpn-provider.example/privacy.html#delete-account"

/**
 * The server's failure code → the phrase for that failure. Codes map exactly;
 * codes without a specific phrase, and a missing code, fall back to the
 * generic server refusal.
 */
fun serverRefusalKey(code: ApiErrorCode?): Str =
    when (code) {
        ApiErrorCode.UNAUTHORIZED -> Str.REFUSED_UNAUTHORIZED
        ApiErrorCode.SUBSCRIPTION_INACTIVE -> Str.REFUSED_SUBSCRIPTION
        ApiErrorCode.NOT_FOUND -> Str.REFUSED_NOT_FOUND
        ApiErrorCode.DEVICE_LIMIT_REACHED -> Str.REFUSED_DEVICE_LIMIT
        // Listed without else, so a new code makes this when non-exhaustive and stops compiling
        // until it is mapped.
        ApiErrorCode.NOT_CONFIRMED, ApiErrorCode.UNAVAILABLE, ApiErrorCode.TRANSPORT,
        ApiErrorCode.RATE_LIMITED, ApiErrorCode.INSTALL_IN_USE,
        -> Str.FAILURE_SERVER_REFUSED
        null -> Str.FAILURE_SERVER_REFUSED
    }

/** The connected uptime readout as h:mm:ss, never days. */
fun formatUptime(seconds: Long): String {
    // Negative input shows 0:00:00.
    val total = seconds.coerceAtLeast(0)
    // Hours never roll into days: 90061 seconds gives "25:01:01".
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return "$h:${m.twoDigits()}:${s.twoDigits()}"
}

private fun Long.twoDigits(): String = if (this < 10) "0$this" else toString()
