package xyz.obnorel.client.settings

/** Which UI language the user picked. [SYSTEM] defers to the OS locale. */
enum class LanguagePreference { SYSTEM, RUSSIAN, ENGLISH }
