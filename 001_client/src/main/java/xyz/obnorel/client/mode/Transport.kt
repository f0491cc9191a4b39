package xyz.obnorel.client.mode

/**
 * Транспорт исходящего подключения.
 */
enum class Transport { REALITY_TCP, GRPC, XHTTP, HY2, OTHER }
