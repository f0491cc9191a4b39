package xyz.obnorel.client.platform

/**
 * Текущая сеть: тип, ASN, регион, признак платной сети и необязательное имя ([name]).
 */
interface NetworkInfo {
    fun kind(): NetworkKind
    /**
     * Returns null when unknown, so callers must handle absence.
     */
    fun asn(): String?
    fun region(): String?
    fun isMetered(): Boolean

    /**
     * Имя текущей сети. По умолчанию `null`; реализации, знающие имя, переопределяют.
     */
    fun name(): String? = null
}
