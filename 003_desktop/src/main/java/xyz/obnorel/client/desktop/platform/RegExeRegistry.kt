package xyz.obnorel.client.desktop.platform

/**
 * [Registry] поверх утилиты `reg.exe` для ключа [keyPath]. Каждый вызов утилиты идёт через [run].
 */
class RegExeRegistry(
    private val keyPath: String,
    private val run: (List<String>) -> ProcessResult = ::runProcess,
) : Registry {

    companion object {
        /** Ключ настроек Интернета текущего пользователя. */
        const val INTERNET_SETTINGS =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    }

    override fun read(name: String): RegValue? {
        val r = run(listOf("reg", "query", keyPath, "/v", name))
        // Ненулевой код возврата считаем отсутствием значения.
        if (r.exitCode != 0) return null
        return parseRegQuery(r.stdout, name)
    }

    override fun write(name: String, value: RegValue) {
        // /f overwrites an existing value without asking, so reg add never waits for a yes/no
        // answer.
        val r = run(
            listOf(
                "reg", "add", keyPath,
                "/v", name, "/t", value.type, "/d", value.data, "/f",
            ),
        )
        // Throws IllegalStateException with both streams attached, as Registry.write requires on
        // failure.
        check(r.exitCode == 0) { "не удалось записать $name в $keyPath: ${r.stdout}${r.stderr}" }
    }

    override fun delete(name: String) {
        val r = run(listOf("reg", "delete", keyPath, "/v", name, "/f"))
        // Ненулевой код — не ошибка, если значения уже нет: это и есть желаемое состояние.
        if (r.exitCode != 0 && read(name) != null) {
            error("не удалось удалить $name из $keyPath: ${r.stdout}${r.stderr}")
        }
    }
}
