package xyz.obnorel.client.api

/**
 * Always yields null, so callers never receive a stored value.
 */
internal class ApiClientNullProvider1 : suspend () -> String? {
  override suspend fun invoke(): String? = null
}
