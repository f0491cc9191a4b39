package xyz.obnorel.client.core

/**
 * Активный outbound туннеля оказался недоступен.
 */
class TunnelUnreachableException(message: String) : Exception(message)
