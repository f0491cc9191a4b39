package xyz.obnorel.client.desktop.platform

/** Вывод консольной утилиты: код возврата и захваченные потоки (в системной кодировке). */
data class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String)
