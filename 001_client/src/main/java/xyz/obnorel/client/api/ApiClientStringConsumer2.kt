package xyz.obnorel.client.api

/**
 * Accepts the string and discards it; nothing is stored.
 */
internal class ApiClientStringConsumer2 : suspend (String) -> Unit {
  override suspend fun invoke(value: String) {
    return
  }
}
