package xyz.obnorel.client.desktop.service

/** Почему служба недоступна. */
enum class ServiceProblem {
    /** Служба не запущена. */
    NOT_RUNNING,
    /** Версия службы не совпадает с версией приложения. */
    WRONG_VERSION,
    /** Служба отказала в подключении. */
    REFUSED,
    /** Служба отвечает невнятно. */
    BROKEN,
}
