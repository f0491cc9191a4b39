package xyz.obnorel.client.desktop.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Разрешение пути к бинарнику Xray. Порядок приоритета (первое непустое значение):
 *  1. Системное свойство `opendoor.xray.path` (напр. `-Dopendoor.xray.path=/opt/xray/xray`).
 *  2. Переменная окружения `OPENDOOR_XRAY_PATH`.
 *  3. Каталог ресурсов `compose.application.resources.dir` + имя исполняемого файла.
 *  4. Директория приложения + имя исполняемого файла.
 */
object XrayBinary {
    const val PATH_PROPERTY = "opendoor.xray.path"
    const val PATH_ENV = "OPENDOOR_XRAY_PATH"
    const val RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

    /** Имя исполняемого файла Xray для заданной платформы (`os.name`). */
    fun executableNameFor(osName: String): String {
        val os = osName.lowercase()
        // For example, "Windows 11" gives xray.exe, while "Linux" or "Mac OS X" give xray.
        return if (os.startsWith("windows")) "xray.exe" else "xray"
    }

    /**
     * Чистое ядро разрешения — принимает все значения явно.
     *
     * @param resourcesDir значение `compose.application.resources.dir`; бинарник ищется в нём по
     *   имени [executableName].
     * @param appDir директория приложения — последний резервный вариант.
     */
    fun resolve(
        property: String?,
        env: String?,
        resourcesDir: String?,
        appDir: Path,
        executableName: String,
    ): Path {
        // Blank values count as unset, so an empty -D property or env variable falls through to
        // the next source.
        if (!property.isNullOrBlank()) return Paths.get(property)
        if (!env.isNullOrBlank()) return Paths.get(env)
        // Existence is not checked here, so a set resources dir wins even if the file is absent;
        // only require checks it.
        if (!resourcesDir.isNullOrBlank()) return Paths.get(resourcesDir).resolve(executableName)
        return appDir.resolve(executableName)
    }

    /** Бросает понятную ошибку, если по пути нет обычного файла. */
    fun require(path: Path): Path {
        // Also fails for a directory at that path; check throws IllegalStateException.
        check(Files.isRegularFile(path)) {
            "ядро Xray не найдено: $path. Положите бинарник туда или укажите путь через " +
                "-D$PATH_PROPERTY=<путь> либо переменную окружения $PATH_ENV."
        }
        return path
    }

    /** Абсолютный путь рабочей директории JVM (`user.dir`, иначе `.`). */
    fun defaultAppDir(): Path = Paths.get(System.getProperty("user.dir") ?: ".").toAbsolutePath()
}
