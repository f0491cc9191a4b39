@file:JvmName("AutoStartKt")

package xyz.obnorel.client.desktop.platform

import java.nio.file.Path

/** Путь к запущенному exe — только в jpackage-сборке; иначе null. */
fun currentExecutable(): Path? =
    System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let(Path::of)
