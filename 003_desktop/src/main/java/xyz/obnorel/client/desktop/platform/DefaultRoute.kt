package xyz.obnorel.client.desktop.platform

/** Маршрут по умолчанию: шлюз, адрес интерфейса и метрика. */
data class DefaultRoute(
    /** Шлюз маршрута по умолчанию. */
    val gateway: String,

    /** Адрес интерфейса, через который идёт маршрут. */
    val interfaceAddress: String,

    /** Метрика маршрута по умолчанию. */
    val metric: Int,
)
