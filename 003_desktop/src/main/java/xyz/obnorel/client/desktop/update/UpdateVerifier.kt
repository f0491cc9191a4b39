package xyz.obnorel.client.desktop.update

import xyz.obnorel.client.update.UpdateManifest

object UpdateVerifier {
    /** Pinned Ed25519 public key (X.509 DER, Base64) used to check update manifests. */
    const val PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAw5OSVPzrErjpBQdZA8fxB8OnzU8Q8/GRXKiJI0TggWA="

    /**
     * Checks the manifest with the JDK Ed25519 check; the key defaults to the pinned one.
     */
    fun verify(fileText: String, publicKeyBase64: String = PUBLIC_KEY_BASE64): UpdateManifest? =
        xyz.obnorel.client.update.UpdateVerifier.verify(fileText, JdkEd25519::check, publicKeyBase64)
}
