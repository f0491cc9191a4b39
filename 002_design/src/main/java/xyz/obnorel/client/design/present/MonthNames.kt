package xyz.obnorel.client.design.present

import xyz.obnorel.client.design.strings.LanguageChoice

// Month names in the genitive case, the form used inside a date.
private val MONTHS_RU =
    listOf(
        "января",
        "февраля",
        "марта",
        "апреля",
        "мая",
        "июня",
        "июля",
        "августа",
        "сентября",
        "октября",
        "ноября",
        "декабря",
    )

private val MONTHS_EN =
    listOf(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December",
    )

/** The genitive month name for [month] in [language] — "19 января". */
fun monthNameGenitive(
    month: Int,
    language: LanguageChoice,
): String {
    // An out-of-range month throws here instead of as an index error below.
    require(month in 1..12) { "month $month" }
    return when (language) {
        // Month is 1-based, so 3 reads index 2; both lists must keep January-to-December order.
        LanguageChoice.RU -> MONTHS_RU[month - 1]
        LanguageChoice.EN -> MONTHS_EN[month - 1]
    }
}
