package xyz.obnorel.client.session

import java.security.MessageDigest
import java.util.UUID

/** A fresh random install id. */
internal fun randomInstallId(): String = UUID.randomUUID().toString()

/** The install id derived from [seed]; the same seed always gives the same id. */
internal fun installIdFromSeed(seed: String): String = sha256Hex(seed)

/** Lowercase hex SHA-256 of the UTF-8 [text]. */
internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
