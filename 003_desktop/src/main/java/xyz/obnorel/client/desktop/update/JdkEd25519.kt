/*
 * Checks an Ed25519 signature over a payload using the JDK's built-in Ed25519 support.
 */
package xyz.obnorel.client.desktop.update

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object JdkEd25519 {
    /**
     * Any thrown exception, such as malformed key bytes, becomes false instead of propagating.
     */
    fun check(publicKeyDer: ByteArray, payload: ByteArray, signature: ByteArray): Boolean = runCatching {
        val key: PublicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(publicKeyDer))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(payload)
            verify(signature)
        }
    }.getOrDefault(false)
}
