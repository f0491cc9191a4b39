package xyz.obnorel.client.core

// Username of 4–64 chars, optional "start" payload of 1–128 chars.
// Anything that doesn't match exactly stays on the web URL.
private val TELEGRAM_LINK =
    Regex("^https://t\\.me/([A-Za-z0-9_]{4,64})(?:\\?start=([A-Za-z0-9_.\\-]{1,128}))?$")

// Turns a `https://t.me/<user>` (+optional `?start=<token>`) link into
// the `tg://resolve` app URI. Returns null for anything that doesn't
// match the expected shape.
fun telegramAppUri(webUrl: String): String? {
    // Trimmed because matchEntire must cover the whole string, so surrounding whitespace would
    // otherwise fail the match.
    val match = TELEGRAM_LINK.matchEntire(webUrl.trim()) ?: return null
    val username = match.groupValues[1]
    // An absent optional group gives an empty string, so empty means no start payload.
    val startToken = match.groupValues[2]
    return if (startToken.isEmpty()) "tg://resolve?domain=$username"
    else "tg://resolve?domain=$username&start=$startToken"
}

// Picks which URL string to open for a Telegram link: the app URI when
// the desktop client is installed and the link matches, otherwise the
// plain web URL.
fun telegramTarget(webUrl: String, desktopInstalled: Boolean): String =
    if (desktopInstalled) telegramAppUri(webUrl) ?: webUrl else webUrl
