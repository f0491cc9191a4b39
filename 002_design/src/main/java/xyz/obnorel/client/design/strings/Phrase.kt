package xyz.obnorel.client.design.strings

/**
 * A user-visible text kept unresolved until render: either a catalog
 * key with arguments or already-final text, so it is rendered in
 * whichever language is active at that moment.
 */
sealed interface Phrase {
    /** A catalog entry with positional arguments. */
    data class Keyed(val key: Str, val args: List<Any> = emptyList()) : Phrase

    /** Already-final text, shown verbatim. */
    data class Raw(val text: String) : Phrase

    companion object {
        /**
         * Copied to a List so data-class equality compares arguments by content, not array
         * identity.
         */
        fun of(key: Str, vararg args: Any): Phrase = Keyed(key, args.toList())

        /**
         * Null or blank text gives no phrase at all.
         */
        fun raw(text: String?): Phrase? = text?.takeIf { it.isNotBlank() }?.let(::Raw)
    }
}

/** Render a [Phrase] for Composition. */
fun LanguageChoice.textOf(phrase: Phrase?): String? = when (phrase) {
    null -> null
    is Phrase.Keyed -> text(phrase.key, *phrase.args.toTypedArray())
    is Phrase.Raw -> phrase.text
}

/** Top-level form of [LanguageChoice.textOf]. */
@JvmName("textOfPhrase")
fun textOf(language: LanguageChoice, phrase: Phrase?): String? = language.textOf(phrase)
