package xyz.obnorel.client.auth

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Base64url decoder with optional padding, for the JWT payload segment.
private val URL_SAFE = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

/**
 * The `sub` claim of a JWT, read locally from the middle segment without
 * verifying the signature; `null` on any decode/parse trouble.
 */
fun jwtSubject(jwt: String): String? =
    try {
        val parts = jwt.split('.')
        // A JWT needs exactly three dot-separated segments; any other count gives null.
        if (parts.size != 3) {
            null
        } else {
            val payload = URL_SAFE.decode(parts[1]).decodeToString()
            val sub = Json.parseToJsonElement(payload).jsonObject["sub"] as? JsonPrimitive
            // Surrounding whitespace is trimmed, and a blank sub gives null.
            sub?.content?.trim()?.takeIf { it.isNotEmpty() }
        }
    } catch (_: Throwable) {
        // This also covers bad base64 and a payload that isn't a JSON object.
        null
    }
