package xyz.obnorel.client.desktop.platform

/**
 * Доступ к именованным значениям одного ключа реестра.
 */
interface Registry {
    /** Значение или `null`, когда его нет (это обыденный случай, не ошибка). */
    fun read(name: String): RegValue?

    /**
     * Записывает (либо заменяет) значение. Бросает при провале записи.
     *
     * @param name имя значения
     * @param value тип и данные значения
     */
    fun write(name: String, value: RegValue)

    /**
     * Удаляет значение, если оно есть; если нет — этого и добивались.
     * @param name имя значения
     */
    fun delete(name: String)
}
