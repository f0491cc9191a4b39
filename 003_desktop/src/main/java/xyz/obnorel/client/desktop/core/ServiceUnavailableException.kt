package xyz.obnorel.client.desktop.core

/**
 * Служба недоступна.
 */
class ServiceUnavailableException(
    message: String,
) : IllegalStateException(message)
