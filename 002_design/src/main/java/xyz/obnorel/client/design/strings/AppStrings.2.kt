package xyz.obnorel.client.design.strings

import xyz.obnorel.client.settings.LanguagePreference

/**
 * Resolves the active language.
 * [preference] is the saved setting; [systemLanguage] is the OS tag
 * (e.g. "ru-RU", "en-US") used only for [LanguagePreference.SYSTEM].
 */
fun languageFor(preference: LanguagePreference, systemLanguage: String): LanguageChoice =
    when (preference) {
        LanguagePreference.RUSSIAN -> LanguageChoice.RU
        LanguagePreference.ENGLISH -> LanguageChoice.EN
        // For SYSTEM, any tag starting with "ru" in any case, such as "ru-RU" or "RU", picks
        // Russian; every other tag falls back to English.
        LanguagePreference.SYSTEM ->
            if (systemLanguage.lowercase().startsWith("ru")) {
                LanguageChoice.RU
            } else {
                LanguageChoice.EN
            }
    }

/** Composition-side convenience: `lang.text(Str.ACTION_CONNECT)`. */
fun LanguageChoice.text(key: Str, vararg args: Any): String =
    AppStrings.get(this, key, *args)
