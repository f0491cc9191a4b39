package xyz.obnorel.client.probe

/** Результат HTTP-скачивания probe object: байты тела и время скачивания. */
data class DownloadSample(val bytes: Long, val elapsedMillis: Long)
