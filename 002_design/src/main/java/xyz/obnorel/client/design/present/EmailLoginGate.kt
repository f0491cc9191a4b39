package xyz.obnorel.client.design.present

/**
 * The code is requested only for a structurally plausible address: a single
 * '@' with something before it, a dot after it and no spaces. Whether the
 * inbox really exists is not checked here.
 */
fun canRequestCode(email: String): Boolean {
    val address = email.trim()
    val at = address.indexOf('@')
    return at > 0 &&
        at < address.length - 1 &&
        ' ' !in address &&
        address.indexOf('@', at + 1) < 0 &&
        '.' in address.substring(at + 1)
}

/**
 * The code is a 4..8-digit number and the address has passed
 * [canRequestCode]. Whether the code is right is decided by the server.
 */
fun canSignInWithCode(email: String, code: String): Boolean {
    // Surrounding spaces are ignored. Char.isDigit also accepts non-ASCII Unicode digits.
    val trimmed = code.trim()
    return canRequestCode(email) &&
        trimmed.length in 4..8 &&
        trimmed.all(Char::isDigit)
}
