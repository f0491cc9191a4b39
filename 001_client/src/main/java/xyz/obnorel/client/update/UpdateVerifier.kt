/*
 * Checks a signed update manifest and returns its contents as an UpdateManifest, with optional
 * per-ABI APK entries, or null on any failure. The outer JSON holds Base64 "payload" and
 * "signature" fields. The caller-supplied verifySignature function checks the signature against
 * the decoded payload bytes. Only after that check passes is the payload parsed as JSON.
 */
package xyz.obnorel.client.update

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalEncodingApi::class)
object UpdateVerifier {

    private val json = Json { ignoreUnknownKeys = true }

    // Ed25519 public key (X.509 SubjectPublicKeyInfo form), Base64.
    const val PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAw5OSVPzrErjpBQdZA8fxB8OnzU8Q8/GRXKiJI0TggWA="

    /**
     * Verify a signed manifest file and return the parsed [UpdateManifest], or null
     * on any failure. [verifySignature] takes (publicKey, message, signature) raw
     * bytes and returns whether the signature is valid.
     */
    fun verify(
        fileText: String,
        verifySignature: (ByteArray, ByteArray, ByteArray) -> Boolean,
        publicKeyBase64: String = PUBLIC_KEY_BASE64,
    ): UpdateManifest? {
        val root = runCatching { json.parseToJsonElement(fileText).jsonObject }.getOrNull() ?: return null
        val payloadText = string(root, "payload") ?: return null
        val payloadBytes = runCatching { Base64.decode(payloadText) }.getOrNull() ?: return null
        val sigText = string(root, "signature") ?: return null
        val sigBytes = runCatching { Base64.decode(sigText) }.getOrNull() ?: return null

        // An exception from the callback or from decoding publicKeyBase64 counts as an invalid
        // signature.
        val valid = runCatching {
            verifySignature(Base64.decode(publicKeyBase64), payloadBytes, sigBytes)
        }.getOrDefault(false)
        if (!valid) return null

        // Parsing happens after verification, so every manifest field comes from exactly the
        // signed bytes.
        val inner = runCatching {
            json.parseToJsonElement(payloadBytes.decodeToString()).jsonObject
        }.getOrNull() ?: return null

        val version = string(inner, "version") ?: return null
        val url = string(inner, "url") ?: return null
        val sha256 = string(inner, "sha256") ?: return null
        // Only https URLs are accepted, both here and for each APK entry.
        if (!url.startsWith("https://")) return null

        // A missing "apks" key gives an empty map. A non-object value, or any bad entry inside it,
        // rejects the whole manifest.
        val apks = when (val node = inner["apks"]) {
            null -> emptyMap()
            !is JsonObject -> return null
            else -> parseApks(node) ?: return null
        }

        return UpdateManifest(version, url, sha256, apks)
    }

    private fun parseApks(node: JsonObject): Map<String, ApkEntry>? {
        val result = mutableMapOf<String, ApkEntry>()
        for ((abi, value) in node) {
            val obj = value as? JsonObject ?: return null
            val url = string(obj, "url") ?: return null
            val sha = string(obj, "sha256") ?: return null
            if (!url.startsWith("https://")) return null
            // versionCode is optional: if it is absent, not a primitive, or not an Int (for
            // example "1.5"), it becomes null and the entry is still kept.
            val versionCode = runCatching { obj["versionCode"]?.jsonPrimitive?.content?.toInt() }.getOrNull()
            result[abi] = ApkEntry(url, sha, versionCode)
        }
        return result
    }

    /**
     * Missing keys, non-primitive values (whose exception is caught) and blank strings all give
     * null, while a JSON number such as 3 comes back as "3".
     */
    private fun string(obj: JsonObject, key: String): String? =
        runCatching { obj[key]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
}
