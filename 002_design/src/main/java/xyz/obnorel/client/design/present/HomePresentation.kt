/*
 * Turns app state, connection modes, node ids and country lists into values ready for the home
 * screen: localized string keys and texts, mode and country options, city and flag lookups, byte
 * sizes and the main button action. Every node lookup lowercases the id before reading the static
 * node maps. withLocalSpeeds replaces country speeds with the best local measurement per country,
 * and designCountries turns a country list into map entries headed by the AUTO_COUNTRY option. The
 * state and mode mappings are `when` expressions with no else branch, so each new enum value or
 * state must be handled here.
 */
package xyz.obnorel.client.design.present

import xyz.obnorel.client.auth.LoginFailure
import xyz.obnorel.client.design.ModeOption
import xyz.obnorel.client.design.Palette
import xyz.obnorel.client.design.countryCode
import xyz.obnorel.client.design.formatMbps
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text
import xyz.obnorel.client.mode.ConnectionMode
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.state.AppState

/** Ключ строки с локализованным названием режима. */
fun modeTitleOf(mode: ConnectionMode): Str = when (mode) {
    // There is one title key per mode, and the compiler rejects this `when` if a ConnectionMode
    // value is missing.
    ConnectionMode.AUTO -> Str.MODE_AUTO
    ConnectionMode.FAST -> Str.MODE_FAST
    ConnectionMode.STEADY -> Str.MODE_STEADY
    ConnectionMode.WHITELIST -> Str.MODE_WHITELIST
}

/**
 * Строит список вариантов режима из текущих строк и состояния.
 * [selected] — режим, выбранный сейчас (показываем как выбранный).
 */
fun designModes(
    language: LanguageChoice,
    selected: ConnectionMode,
    whitelistAvailable: Boolean,
): List<ModeOption> = listOf(
    ModeOption(
        id = "AUTO",
        name = language.text(Str.MODE_AUTO),
        explanation = language.text(Str.MODE_AUTO_HINT),
        glyph = "✦",
        accent = Palette.brass,
        selected = selected == ConnectionMode.AUTO,
    ),
    ModeOption(
        id = "FAST",
        name = language.text(Str.MODE_FAST),
        explanation = language.text(Str.MODE_FAST_HINT),
        glyph = "⚡",
        accent = Palette.jade,
        selected = selected == ConnectionMode.FAST,
    ),
    ModeOption(
        id = "STEADY",
        name = language.text(Str.MODE_STEADY),
        explanation = language.text(Str.MODE_STEADY_HINT),
        glyph = "◈",
        accent = Palette.warn,
        selected = selected == ConnectionMode.STEADY,
    ),
    ModeOption(
        id = "WHITELIST",
        name = language.text(Str.MODE_WHITELIST),
        explanation = language.text(
            if (whitelistAvailable) Str.MODE_WHITELIST_HINT else Str.MODE_WHITELIST_UNAVAILABLE
        ),
        glyph = "▤",
        accent = Palette.inkMuted,
        selected = selected == ConnectionMode.WHITELIST,
        enabled = whitelistAvailable,
    ),
)

/** Маппинг имени узла → страна карты стран. */
val NODE_COUNTRY: Map<String, String> = mapOf(
    "poland" to "Польша",
    "frankfurt2" to "Германия",
    "germany" to "Германия",
    "denmark" to "Дания",
    "wl-entry" to "ЛТЕ - Белые списки",
    "fra-exit" to "Германия",
    "helsinki-master" to "Финляндия",
)

/** Город узла по-русски и по-английски. */
val NODE_CITY_RU: Map<String, String> = mapOf(
    "poland" to "Варшава",
    "frankfurt2" to "Франкфурт",
    "germany" to "Франкфурт",
    "fra-exit" to "Франкфурт",
    "denmark" to "Копенгаген",
    "wl-entry" to "Москва",
    "helsinki-master" to "Хельсинки",
)
/**
 * It has the same keys as NODE_CITY_RU, so nodeCity finds a city for the same nodes in either
 * language.
 */
val NODE_CITY_EN: Map<String, String> = mapOf(
    "poland" to "Warsaw",
    "frankfurt2" to "Frankfurt",
    "germany" to "Frankfurt",
    "fra-exit" to "Frankfurt",
    "denmark" to "Copenhagen",
    "wl-entry" to "Moscow",
    "helsinki-master" to "Helsinki",
)

/** Значение карты стран, которое = «автовыбор». */
const val AUTO_COUNTRY = "__auto__"

/** Страна узла; если она есть в списке стран — в его написании. */
fun countryNameOf(nodeId: String, countries: List<CountryOption>): String? {
    // The id is lowercased, so "Poland" and "poland" both resolve to "Польша". An unknown node
    // returns null before the country list is searched.
    val raw = NODE_COUNTRY[nodeId.lowercase()] ?: return null
    // The list's own spelling is preferred on a match that ignores case. For example, an entry
    // "германия" is returned instead of the map's "Германия". With no match, the map value itself
    // is returned.
    return countries.firstOrNull { it.country.equals(raw, ignoreCase = true) }?.country ?: raw
}

/** Город узла на языке UI. */
fun nodeCity(nodeId: String, language: LanguageChoice): String? =
    (if (language == LanguageChoice.EN) NODE_CITY_EN else NODE_CITY_RU)[nodeId.lowercase()]

/** ISO-код страны узла. null — если узел не из нашей карты. */
fun nodeFlag(nodeId: String): String? =
    if (nodeId.lowercase() == "wl-entry") "RU" else NODE_COUNTRY[nodeId.lowercase()]?.let(::countryCode)

/**
 * Подменяет скорости стран на лучшие локально намеренные по узлам этой страны.
 * Если локальных нет — список как есть.
 */
fun withLocalSpeeds(
    countries: List<CountryOption>,
    localByNode: Map<String, Double>,
): List<CountryOption> {
    // With no local measurements, the same list instance comes back and no options are copied.
    if (localByNode.isEmpty()) return countries
    val bestByCountry = mutableMapOf<String, Double>()
    for ((node, mbps) in localByNode) {
        // Nodes missing from NODE_COUNTRY are skipped. Country names are lowercased, so several
        // nodes of one country share a key: "germany", "frankfurt2" and "fra-exit" all count
        // toward "германия".
        val country = NODE_COUNTRY[node.lowercase()]?.lowercase() ?: continue
        // Only the highest speed per country is kept. The -1.0 default lets the first non-negative
        // reading win. For example, frankfurt2 at 40.0 and then germany at 55.5 leave 55.5 for
        // Germany.
        if (mbps > (bestByCountry[country] ?: -1.0)) bestByCountry[country] = mbps
    }
    // Matching on lowercased names ignores case. A country with no local reading keeps its option
    // unchanged, including any mbps it already had.
    return countries.map { option ->
        bestByCountry[option.country.lowercase()]?.let { option.copy(mbps = it) } ?: option
    }
}

/** Страну диктует режим только в белых списках, и только когда они доступны. */
fun modeDictatesCountry(mode: ConnectionMode, whitelistAvailable: Boolean): Boolean =
    mode == ConnectionMode.WHITELIST && whitelistAvailable

/**
 * It returns the whitelist note only when modeDictatesCountry holds. WHITELIST mode while the
 * whitelist is unavailable yields null, just like any other mode.
 */
fun countriesNoteFor(
    language: LanguageChoice,
    mode: ConnectionMode,
    whitelistAvailable: Boolean,
): String? {
    return if (modeDictatesCountry(mode, whitelistAvailable)) language.text(Str.COUNTRY_WHITELIST_NOTE) else null
}

/**
 * Строит список стран для карты. Первым — «Авто». На каждой стране — её скорость,
 * если она известна; иначе null.
 */
fun designCountries(
    language: LanguageChoice,
    countries: List<CountryOption>,
    selected: String?,
    currentCountry: String? = null,
    locked: Boolean = false,
): List<xyz.obnorel.client.design.CountryOption> = buildList {
    // The Auto entry always comes first and is selected only when selected is null. locked
    // disables it along with every country entry.
    add(
        xyz.obnorel.client.design.CountryOption(
            id = AUTO_COUNTRY,
            name = language.text(Str.COUNTRY_AUTO),
            speed = null,
            selected = selected == null,
            note = language.text(Str.COUNTRY_AUTO_NOTE),
            enabled = !locked,
        )
    )
    // A country's name is both its id and its label. selected is compared with it exactly, while
    // current is compared ignoring case. Speed stays null unless mbps is known.
    addAll(
        countries
            .filterNot { it.whitelistEntry }            // entry-точка обхода — не страна, не в карту
            .map { c ->
            xyz.obnorel.client.design.CountryOption(
                id = c.country,
                name = c.country,
                speed = c.mbps?.let { formatMbps(language, it) },
                selected = selected == c.country,
                current = currentCountry?.equals(c.country, ignoreCase = true) == true,
                flagCode = countryCode(c.country),
                enabled = !locked,
            )
        }
    )
}

/** Размер в Б/КБ/МБ/ГБ с десятичным разделителем языка. */
fun humanBytes(bytes: Long): String = humanBytes(bytes, LanguageChoice.RU)

/**
 * Thresholds are powers of 1000, not 1024. Only the English choice switches to a dot separator and
 * Latin unit letters; every other language gets a comma and Cyrillic units.
 */
fun humanBytes(bytes: Long, language: LanguageChoice): String {
    val english = language == LanguageChoice.EN
    val sep = if (english) '.' else ','
    return when {
        bytes >= 1_000_000_000L -> {
            // The value is scaled to tenths of a gigabyte with integer math, which truncates. For
            // example, 1_560_000_000 bytes gives v = 15, shown as "1,5 ГБ" or "1.5 GB".
            val v = bytes * 10 / 1_000_000_000L
            "${v / 10}$sep${v % 10} ${if (english) "GB" else "ГБ"}"
        }
        // Megabytes and kilobytes drop the fraction entirely, so 2_999_999 bytes shows "2 МБ" and
        // 1_999 bytes shows "1 КБ".
        bytes >= 1_000_000L -> "${bytes / 1_000_000L} ${if (english) "MB" else "МБ"}"
        bytes >= 1_000L -> "${bytes / 1_000L} ${if (english) "KB" else "КБ"}"
        else -> "$bytes ${if (english) "B" else "Б"}"
    }
}

/** Действие главной кнопки в зависимости от состояния. */
fun buttonAction(state: AppState): ButtonAction = when (state) {
    // SignedOut, SignedIn and Idle ask to connect. All remaining states, Connecting and
    // Reconnecting included, ask to disconnect.
    AppState.SignedOut, AppState.SignedIn, AppState.Idle,
    -> ButtonAction.CONNECT

    AppState.Connecting, is AppState.Connected, is AppState.Reconnecting,
    -> ButtonAction.DISCONNECT
}

/** Ключ статус-чипа по состоянию. */
fun statusKey(state: AppState): Str = when (state) {
    // Each state has exactly one status key, and a new AppState must be added here for this to
    // compile.
    AppState.SignedOut -> Str.STATE_SIGNED_OUT
    AppState.SignedIn -> Str.STATE_SIGNED_IN
    AppState.Idle -> Str.STATE_IDLE
    AppState.Connecting -> Str.STATE_CONNECTING
    is AppState.Connected -> Str.STATE_CONNECTED
    is AppState.Reconnecting -> Str.STATE_RECONNECTING
}

/** nodeId текущего узла: подключён или восстанавливается. */
fun nodeIdOf(state: AppState): String? = when (state) {
    is AppState.Connected -> state.nodeId
    is AppState.Reconnecting -> state.lastNodeId
    // Connecting has no node id yet, so it returns null like the signed-out and idle states.
    AppState.SignedOut, AppState.SignedIn, AppState.Idle, AppState.Connecting -> null
}

/**
 * Each login failure reason maps to its own message key.
 */
fun loginFailureKey(reason: LoginFailure): Str = when (reason) {
    LoginFailure.TIMED_OUT -> Str.LOGIN_FAILED_TIMED_OUT
    LoginFailure.DEVICE_LIMIT_REACHED -> Str.LOGIN_FAILED_DEVICE_LIMIT
    LoginFailure.UNKNOWN_USER -> Str.LOGIN_FAILED_UNKNOWN_USER
    LoginFailure.NETWORK -> Str.LOGIN_FAILED_NETWORK
    LoginFailure.BAD_EMAIL -> Str.LOGIN_FAILED_BAD_EMAIL
    LoginFailure.BAD_CODE -> Str.LOGIN_FAILED_BAD_CODE
    LoginFailure.TOO_OFTEN -> Str.LOGIN_FAILED_TOO_OFTEN
    // LINK_CONFLICT maps to an account-link conflict key rather than a LOGIN_FAILED key.
    LoginFailure.LINK_CONFLICT -> Str.LINK_TELEGRAM_CONFLICT
}
