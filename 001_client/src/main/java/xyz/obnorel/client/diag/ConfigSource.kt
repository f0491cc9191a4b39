package xyz.obnorel.client.diag

/** Откуда взят конфиг: с сервера или из кеша. */
enum class ConfigSource { SERVER, CACHE }
