package xyz.obnorel.client.mode

/**
 * Режим подключения — способ выбора транспорта.
 */
enum class ConnectionMode {
    /**
     * Авто: порядок каналов не меняется, своего выбора нет.
     */
    AUTO,

    /**
     * Скорость: впереди Reality TCP, затем xHTTP и gRPC,
     * hysteria2 — в самом хвосте.
     */
    FAST,

    /**
     * Стабильность: впереди xHTTP, gRPC и hysteria2,
     * Reality TCP — в запасе.
     */
    STEADY,

    /**
     * Из вайтлиста: порядок каналов не меняется.
     */
    WHITELIST,
}
