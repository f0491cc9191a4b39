/*
 * Checks how the UI language is picked and that the two string tables stay in step.
 */
package xyz.obnorel.client.design.strings

import xyz.obnorel.client.settings.LanguagePreference
import kotlin.test.Test
import kotlin.test.assertEquals

class AppStringsTest {
    @Test
    fun languageForPicksRussianOnlyForRussianSystemTags() {
        // The system tag is matched ignoring case; another system language, or an explicit English
        // preference, gives English.
        assertEquals(LanguageChoice.RU, languageFor(LanguagePreference.SYSTEM, "RU-ru"))
        assertEquals(LanguageChoice.EN, languageFor(LanguagePreference.SYSTEM, "uk-UA"))
        assertEquals(LanguageChoice.EN, languageFor(LanguagePreference.ENGLISH, "ru-RU"))
    }

    @Test
    fun everyKeyHasBothLanguagesWithTheSamePlaceholders() {
        for (key in Str.entries) {
            val ru = AppStrings.get(LanguageChoice.RU, key)
            val en = AppStrings.get(LanguageChoice.EN, key)
            // Each key must have the same number of %s slots in both languages, so one argument
            // list formats correctly in either.
            assertEquals(Regex("%s").findAll(ru).count(), Regex("%s").findAll(en).count(), key.name)
        }
        assertEquals("Node: %s", AppStrings.get(LanguageChoice.EN, Str.NODE_LABEL))
        assertEquals("2 of 3 in use", text(LanguageChoice.EN, Str.DEVICES_SUMMARY, 2, 3))
    }
}
