package xyz.obnorel.client.desktop.service

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Paths are read from the environment on every call and never cached.
 */
internal object ServiceInstallation {

    // %ProgramData%\OpenDoorVPN; без этой переменной — путь по умолчанию.
    fun dataDir(): Path =
        System.getenv("ProgramData")?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it, "OpenDoorVPN") }
            ?: Paths.get("""C:\ProgramData\OpenDoorVPN""")

    // Каталог ресурсов упакованного приложения.
    fun imageDir(): Path {
        val resources = System.getProperty("compose.application.resources.dir")
        // A null or blank property falls through to the working directory, made absolute.
        if (!resources.isNullOrBlank()) return Paths.get(resources)
        // Без каталога ресурсов — рабочий каталог.
        return Paths.get(System.getProperty("user.dir") ?: ".").toAbsolutePath()
    }
}
