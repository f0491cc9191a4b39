package xyz.obnorel.client.api

/**
 * A failed API call: [code] classifies the failure and [detail] describes it.
 */
public sealed class ApiError(public val code: ApiErrorCode, public val detail: String) :
  Exception(code.name) {

  /**
   * Every subclass's exception message is only the code name; the text lives in detail.
   */
  public class Unauthorized(detail: String) : ApiError(ApiErrorCode.UNAUTHORIZED, detail)

  /** No active subscription. */
  public class SubscriptionInactive(detail: String) :
    ApiError(ApiErrorCode.SUBSCRIPTION_INACTIVE, detail)

  /**
   * The requested resource was not found.
   */
  public class NotFound(detail: String) : ApiError(ApiErrorCode.NOT_FOUND, detail)

  /** The device limit has been reached. */
  public class DeviceLimitReached(detail: String) :
    ApiError(ApiErrorCode.DEVICE_LIMIT_REACHED, detail)

  /** Not confirmed yet. */
  public class NotConfirmed(detail: String) : ApiError(ApiErrorCode.NOT_CONFIRMED, detail)

  /**
   * The service answered but could not serve the request, unlike Transport.
   */
  public class Unavailable(detail: String) : ApiError(ApiErrorCode.UNAVAILABLE, detail)

  /** The request was rate limited. */
  public class RateLimited(detail: String) : ApiError(ApiErrorCode.RATE_LIMITED, detail)

  /** The install is already in use. */
  public class InstallInUse(detail: String) : ApiError(ApiErrorCode.INSTALL_IN_USE, detail)

  /** Transport-level failure. */
  public class Transport(detail: String) : ApiError(ApiErrorCode.TRANSPORT, detail)
}
