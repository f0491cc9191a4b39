package xyz.obnorel.client.desktop.core

import java.nio.file.Files
import java.nio.file.Path

/**
 * Хранит пару портов прокси на диске в виде `http:socks`.
 */
class StablePortStore(private val path: Path) {

    /** Сохранённая пара или `null`, если файла нет, он повреждён или в нём не два разных порта. */
    fun load(): Pair<Int, Int>? {
        return try {
            // trim tolerates a trailing newline, so "1081:1080\n" loads as (1081, 1080).
            val parts = Files.readString(path).trim().split(':')
            if (parts.size != 2) return null
            val http = parts[0].toIntOrNull() ?: return null
            val socks = parts[1].toIntOrNull() ?: return null
            // Ports below 1024 are rejected. Equal ports are also rejected because the two proxies
            // cannot listen on one port.
            if (http !in VALID_RANGE || socks !in VALID_RANGE || http == socks) return null
            http to socks
        } catch (_: Throwable) {
            // Любая ошибка чтения ведёт к одному исходу: пары нет.
            null
        }
    }

    /** Пишет пару. Best-effort: ошибки записи игнорируются. */
    fun save(httpPort: Int, socksPort: Int) {
        try {
            // parent is null for a bare file name, and then no directory is created.
            path.parent?.let(Files::createDirectories)
            Files.writeString(path, "$httpPort:$socksPort")
        } catch (_: Throwable) {
            // Не удалось сохранить — пара просто не запомнится.
        }
    }

    private companion object {
        /** Допустимый диапазон сохранённых портов. */
        val VALID_RANGE = 1024..65535
    }
}
