/*
 * Checks the pure presentation rules that turn app state, server DTOs and raw numbers into what
 * the screens show: the button action and status key per state, the country rows, the device-limit
 * block, the trial or subscribe offer, the news badge, byte and uptime formatting, and the email
 * and code gates. Each case calls a function directly, with no Compose, and compares the result
 * with a literal or with the text looked up for the same language.
 */
package xyz.obnorel.client.design.present

import xyz.obnorel.client.api.DeviceDto
import xyz.obnorel.client.api.NewsDto
import xyz.obnorel.client.auth.LoginState
import xyz.obnorel.client.design.strings.LanguageChoice.EN
import xyz.obnorel.client.design.strings.LanguageChoice.RU
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.state.AppState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PresentRulesTest {
    @Test
    fun buttonAndStatusFollowTheAppState() {
        assertEquals(ButtonAction.CONNECT, buttonAction(AppState.SignedIn))
        assertEquals(ButtonAction.DISCONNECT, buttonAction(AppState.Connecting))
        assertEquals(ButtonAction.DISCONNECT, buttonAction(AppState.Reconnecting(null)))
        // Reconnecting has its own status key whatever node id it carries.
        assertEquals(Str.STATE_RECONNECTING, statusKey(AppState.Reconnecting("de-1")))
        assertEquals(Str.STATE_SIGNED_IN, statusKey(AppState.SignedIn))
    }

    @Test
    fun designCountriesPutsAutoFirstAndDropsWhitelistEntries() {
        // A client list with one whitelist entry between two countries; that entry must disappear
        // and an Auto row is added in front.
        val client = listOf(
            CountryOption("Германия", "DE", 87.4),
            CountryOption("ЛТЕ - Белые списки", "RU", null, whitelistEntry = true),
            CountryOption("Финляндия", "FI", null),
        )
        // With nothing selected, Auto is the selected row; the current country is given in lower
        // case yet still marks its row, so that match ignores letter case.
        val rows = designCountries(EN, client, selected = null, currentCountry = "финляндия")
        assertEquals(listOf(AUTO_COUNTRY, "Германия", "Финляндия"), rows.map { it.id })
        assertTrue(rows[0].selected)
        assertEquals("DE", rows[1].flagCode)
        // A missing speed stays null rather than being shown as zero.
        assertTrue(rows[2].current && rows[2].speed == null)
        // While locked every row is disabled, and an explicit selection is selected in place of
        // Auto.
        val locked = designCountries(EN, client, selected = "Германия", locked = true)
        assertTrue(locked.none { it.enabled } && locked[1].selected && !locked[0].selected)
    }

    private fun device(id: Long, seen: String? = null) =
        DeviceDto(deviceId = id, platform = "windows", installHint = null, lastSeenAt = seen)

    @Test
    fun deviceLimitBlockAsksToFreeDevicesOnlyWhileFull() {
        // Four devices against a limit of three, with device 2 being revoked: the summary takes 4,
        // 3 and 2 in that order, the first subtitle pairs the platform with its last-seen time
        // written day.month.year, and only the row under revocation shows the revoking label.
        val full = deviceLimitBlock(
            EN, LoginState.DeviceLimit(listOf(device(1, "2026-07-18T10:00:00Z"), device(2), device(3), device(4)), 3, revokingId = 2),
        )
        assertEquals(text(EN, Str.LOGIN_DEVICE_LIMIT_TITLE), full.title)
        assertEquals(text(EN, Str.LOGIN_DEVICE_LIMIT_BODY_MANY, 4, 3, 2), full.summary)
        assertEquals(text(EN, Str.DEVICE_SEEN, "windows", "18.07.2026"), full.devices[0].subtitle)
        assertTrue(full.devices.all { it.revocable && it.revokeConfirm != null })
        assertEquals(listOf(null, text(EN, Str.DEVICE_REVOKING)), full.devices.take(2).map { it.revokingLabel })

        // One device against a limit of three is no longer full: the title changes to the freed
        // one and rows lose both the revoke action and its confirm text.
        val freed = deviceLimitBlock(EN, LoginState.DeviceLimit(listOf(device(1)), 3))
        assertEquals(text(EN, Str.LOGIN_DEVICE_LIMIT_FREE_TITLE), freed.title)
        assertFalse(freed.devices[0].revocable)
        assertNull(freed.devices[0].revokeConfirm)
    }

    @Test
    fun offerOnlyForSignedInWithKnownTrial() {
        // An available trial offers start-trial and passes busy through; an unavailable one offers
        // subscribe and shows the error's raw text.
        val trial = offerFor(EN, AppState.SignedIn, TrialOffer(available = true, busy = true))!!
        assertEquals(text(EN, Str.ACTION_START_TRIAL), trial.action)
        assertTrue(trial.busy)
        val pay = offerFor(EN, AppState.SignedIn, TrialOffer(available = false, error = Phrase.raw("down")))!!
        assertEquals(text(EN, Str.ACTION_SUBSCRIBE), pay.action)
        assertEquals("down", pay.error)
        // No offer before sign-in (Idle), and none while the trial status is unknown (null).
        assertNull(offerFor(EN, AppState.Idle, TrialOffer(available = true)))
        assertNull(offerFor(EN, AppState.SignedIn, null))
    }

    @Test
    fun channelBadgeCountsFreshPostsOrAPendingInvite() {
        // Worked cases: no news and a never-visited channel give 1; a visited channel with an
        // empty feed gives 0; joined, latest post 105 against last seen 100 gives 5; not joined,
        // 350 against 100 gives 99, not 250; not joined with nothing newer, 90 against 100, still
        // gives 1, the pending-invite case.
        assertEquals(1, channelBadgeFor(null, visited = false, lastSeenPostId = 0))
        assertEquals(0, channelBadgeFor(NewsDto(), visited = true, lastSeenPostId = 0))
        assertEquals(5, channelBadgeFor(NewsDto(105, joined = true), true, 100))
        assertEquals(99, channelBadgeFor(NewsDto(350, joined = false), true, 100))
        assertEquals(1, channelBadgeFor(NewsDto(90, joined = false), true, 100))
    }

    @Test
    fun bytesAndUptimeFormatting() {
        // Decimal units with the separator and unit names taken from the language: 1,560,000,000
        // bytes shows as 1.5 GB, and 1,999,999 bytes as 1 MB, so both cases go down rather than
        // round up, and small counts stay in bytes.
        assertEquals("1.5 GB", humanBytes(1_560_000_000, EN))
        assertEquals("1,5 ГБ", humanBytes(1_560_000_000, RU))
        assertEquals("1 MB", humanBytes(1_999_999, EN))
        assertEquals("999 B", humanBytes(999, EN))
        // 90,061 seconds is 25 h 1 min 1 s, so hours do not wrap at a day; negative input comes
        // out as zero.
        assertEquals("25:01:01", formatUptime(90_061))
        assertEquals("0:00:00", formatUptime(-5))
    }

    @Test
    fun emailGateAcceptsOnlyPlausibleAddressesAndCodes() {
        // Surrounding spaces are tolerated; a single @, a dotted domain and no inner spaces are
        // all required.
        assertTrue(canRequestCode(" me@mail.org "))
        listOf("me@mail", "@mail.org", "me@mail.org@x.y", "me @mail.org", "me@").forEach { assertFalse(canRequestCode(it), it) }
        // Four digits pass, while three digits or a letter fail, and a bad address blocks even a
        // six-digit code.
        assertTrue(canSignInWithCode("me@mail.org", "1234"))
        assertFalse(canSignInWithCode("me@mail.org", "123"))
        assertFalse(canSignInWithCode("me@mail.org", "12a4"))
        assertFalse(canSignInWithCode("me@mail", "123456"))
    }
}
