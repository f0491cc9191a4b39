package xyz.obnorel.client.desktop.core

/**
 * Выбор пары портов прокси на запуск: желаемые, если свободны, иначе любые свободные.
 *
 * Чистая функция: проверка и выделение портов передаются снаружи.
 */

/** HTTP-порт прокси по умолчанию. */
const val DEFAULT_HTTP_PORT = 1081

/** SOCKS-порт прокси по умолчанию. */
const val DEFAULT_SOCKS_PORT = 1080

/**
 * @param remembered пара с прошлого запуска или `null`, если в хранилище ничего нет.
 * @param isFree    свободен ли порт сейчас. Вынесено ради тестов.
 * @param allocate  выделение `count` свободных портов — применяется, когда желаемые заняты.
 */
fun resolveStablePorts(
    remembered: Pair<Int, Int>?,
    isFree: (Int) -> Boolean,
    allocate: (Int) -> List<Int>,
): StablePortOutcome {
    val (desiredHttp, desiredSocks) = remembered ?: (DEFAULT_HTTP_PORT to DEFAULT_SOCKS_PORT)

    // Equal desired ports can never both be used, so they go straight to allocation. A busy HTTP
    // port skips the SOCKS check.
    if (desiredHttp != desiredSocks && isFree(desiredHttp) && isFree(desiredSocks)) {
        return StablePortOutcome(desiredHttp, desiredSocks, changed = false)
    }

    // Both ports are replaced even if only one was busy.
    val fresh = allocate(2)
    require(fresh.size == 2) { "нужно ровно два порта, выдано ${fresh.size}" }
    return StablePortOutcome(fresh[0], fresh[1], changed = true)
}
