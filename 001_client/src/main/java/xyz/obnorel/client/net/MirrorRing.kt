package xyz.obnorel.client.net

/**
 * Кольцо адресов-зеркал: текущий адрес и переход к следующему.
 * Адреса очищаются от пробелов и завершающих `/`, пустые и
 * повторяющиеся отбрасываются.
 */
class MirrorRing(
    mirrors: List<String>,
) {
    private var addresses = normalise(mirrors)
    private var index = 0

    init {
        // Throws IllegalArgumentException when every entry is blank, so size is never zero later.
        require(addresses.isNotEmpty()) { "у клиента должен быть хотя бы один адрес" }
    }

    val size: Int get() = addresses.size

    /** Текущий адрес */
    fun current(): String = addresses[index]

    /** Перейти к следующему зеркалу, зациклиться на первом после последнего */
    fun rotate() {
        index = (index + 1) % addresses.size
    }

    /**
     * Добавить адреса, не сбрасывая текущий: после добавления
     * кольцо остаётся на том же адресе.
     */
    fun extend(more: List<String>) {
        val keep = current()
        // New addresses go after the existing ones, so the existing ones keep their positions.
        addresses = (addresses + normalise(more)).distinct()
        index = addresses.indexOf(keep).coerceAtLeast(0)
    }

    /**
     * Сделать текущим указанный адрес, если он есть в кольце.
     *
     * Молча игнорирует адреса, которые кольцо не знает.
     */
    fun preferIfKnown(address: String?) {
        if (address == null) return
        val i = addresses.indexOf(address.trim().trimEnd('/'))
        if (i >= 0) index = i
    }

    private companion object {
        fun normalise(raw: List<String>) = raw.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()
    }


}
