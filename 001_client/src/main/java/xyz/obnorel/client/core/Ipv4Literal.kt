/*
 * Checks whether a string is an IPv4 dotted quad by splitting on dots and testing each piece. The
 * receiver form only forwards to the plain function, so both spellings give the same answer.
 */
package xyz.obnorel.client.core

/**
 * True when [value] is an IPv4 dotted-quad literal (`0-255` per octet, no leading zeros).
 */
fun isIpv4Literal(value: String): Boolean {
    // split keeps empty pieces, so "1..2.3" or "1.2.3." fails the isNotEmpty check below.
    val parts = value.split('.')
    // Exactly four pieces are required, so "1.2.3" and "1.2.3.4.5" fail before any octet is read.
    if (parts.size != 4) {
        return false
    }
    // The digit and length checks run first, so toInt never sees a sign or overflows.
    return parts.all { part ->
        part.isNotEmpty() && part.length <= 3 &&
            part.all { char -> char in '0'..'9' } &&
            // Reject leading zeros ("01.2.3.4") — ambiguous/non-canonical.
            (part.length == 1 || part[0] != '0') &&
            part.toInt() <= 255
    }
}

/** Receiver form of [isIpv4Literal], as the desktop layer calls it. */
@JvmName("isIpv4LiteralReceiver")
fun String.isIpv4Literal(): Boolean = isIpv4Literal(this)
