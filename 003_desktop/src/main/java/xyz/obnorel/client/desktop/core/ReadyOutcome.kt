package xyz.obnorel.client.desktop.core

/**
 * Исход ожидания готовности порта ядра.
 */
enum class ReadyOutcome {
    /** Порт принимает соединения. */
    READY,

    /** Процесс ядра завершился до готовности. */
    PROCESS_DIED,

    /** Порт не принял соединений за отведённое время. */
    TIMED_OUT,
}
