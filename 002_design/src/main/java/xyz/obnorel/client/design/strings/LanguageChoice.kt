package xyz.obnorel.client.design.strings

/** The languages the UI is available in. */
enum class LanguageChoice { RU, EN }
