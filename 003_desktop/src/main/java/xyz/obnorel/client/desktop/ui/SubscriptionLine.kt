package xyz.obnorel.client.desktop.ui

import java.time.OffsetDateTime
import java.time.ZoneId

import xyz.obnorel.client.design.present.monthNameGenitive
import xyz.obnorel.client.design.strings.LanguageChoice
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.design.strings.text

/** Строка срока подписки: день и месяц (в родительном падеже) окончания в зоне [zone]. Пустой или
 *  нечитаемый [expiresAtIso] даёт пустую строку. */
fun subscriptionLineFor(
    language: LanguageChoice,
    expiresAtIso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val iso = expiresAtIso?.takeIf { it.isNotBlank() } ?: return ""
    // Unparsable text, including text without an offset, gives an empty line. The day is taken in
    // [zone], so 22:00 UTC is already the next day at UTC+3.
    val day = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate() }.getOrNull()
        ?: return ""
    val date = "${day.dayOfMonth} ${monthNameGenitive(day.monthValue, language)}"
    return text(language, Str.SUBSCRIPTION_UNTIL, date)
}
