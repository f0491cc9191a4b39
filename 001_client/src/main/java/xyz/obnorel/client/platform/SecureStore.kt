package xyz.obnorel.client.platform

/** Защищённое хранилище секретов. */
interface SecureStore {
    /**
     * Null means no entry for the key; call from a coroutine.
     */
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)

    /** Удаляет запись по ключу. */
    suspend fun remove(key: String)
}
