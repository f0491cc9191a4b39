/*
 * Lists failure categories; each ApiError subclass fixes one, whose name becomes the exception
 * message.
 */
package xyz.obnorel.client.api

public enum class ApiErrorCode {
  UNAUTHORIZED,
  SUBSCRIPTION_INACTIVE,
  NOT_FOUND,
  DEVICE_LIMIT_REACHED,
  NOT_CONFIRMED,
  UNAVAILABLE,
  TRANSPORT,
  RATE_LIMITED,
  INSTALL_IN_USE,
}
