package xyz.obnorel.client.session

import xyz.obnorel.client.platform.SecureStore

/**
 * Session credentials and install identity kept in the [SecureStore].
 *
 * [installSeed] supplies an optional seed from which the install id is derived;
 * without one the install id is random.
 */
class SessionRepository(
    private val store: SecureStore,
    private val installSeed: suspend () -> String? = { null },
) {

    suspend fun jwt(): String? = store.get(KEY_JWT)

    suspend fun setJwt(value: String) {
        store.put(KEY_JWT, value)
    }

    suspend fun deviceToken(): String? = store.get(KEY_DEVICE_TOKEN)

    suspend fun setDeviceToken(value: String) {
        store.put(KEY_DEVICE_TOKEN, value)
    }

    // A stored value that is not a valid Long reads as null.
    suspend fun deviceId(): Long? = store.get(KEY_DEVICE_ID)?.toLongOrNull()

    suspend fun setDeviceId(value: Long) {
        store.put(KEY_DEVICE_ID, value.toString())
    }

    /**
     * Stable per-install identity, generated on first read.
     *
     * Derived from the install seed when one is available, otherwise random.
     * A stored id is returned as is and never re-derived or overwritten.
     */
    suspend fun installId(): String {
        store.get(KEY_INSTALL_ID)?.let { return it }
        // The id is written once, so a later seed change never alters it; the same seed always
        // derives the same id.
        val generated = seed()?.let(::installIdFromSeed) ?: randomInstallId()
        store.put(KEY_INSTALL_ID, generated)
        return generated
    }

    /** The trimmed install seed; null when absent, blank, or when reading it fails. */
    private suspend fun seed(): String? = try {
        installSeed()
    } catch (_: Throwable) {
        // A whitespace-only seed counts as absent, so the install id falls back to random.
        null
    }?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Ownership proofs: the stored move proof and the digest of the current
     * device token, skipping missing or empty values and duplicates.
     */
    suspend fun ownershipProofs(): List<String> {
        val moveProof = store.get(KEY_MOVE_PROOF)?.takeIf { it.isNotEmpty() }
        val token = store.get(KEY_DEVICE_TOKEN)
            ?.takeIf { it.isNotEmpty() }
            ?.let(::sha256Hex)
        // When the move proof was recorded from the current device token, both entries are the
        // same digest and only one is returned.
        return listOfNotNull(moveProof, token).distinct()
    }

    /** Remember a newly issued credential without retaining the credential itself. */
    suspend fun rememberIssuedToken(token: String) {
        store.put(KEY_MOVE_PROOF, sha256Hex(token))
    }

    /**
     * Picks an install id to use instead of [refused].
     *
     * When [accountKey] is given and a seed exists, the account-scoped
     * seed-derived id is used if it differs from both [refused] and the pending
     * candidate. Otherwise the pending candidate is reused unless it was the one
     * refused; failing that a new random candidate is stored and returned.
     */
    suspend fun replacementInstallId(
        refused: String,
        accountKey: String? = null,
    ): String {
        val accountScoped = accountKey?.trim()?.takeIf { it.isNotEmpty() }
            ?.let {
                seed()?.let { seed ->
                    installIdFromSeed(seed + ACCOUNT_ID_DOMAIN + it)
                }
            }
        val pending = store.get(KEY_INSTALL_ID_CANDIDATE)?.takeIf { it.isNotEmpty() }
        // The account-scoped id is never stored; the same seed and account key derive it again on
        // each call.
        if (accountScoped != null && refused != accountScoped && refused != pending) return accountScoped
        pending?.takeIf { it != refused }?.let { return it }
        // Persisting the random candidate lets the next call reuse it until it is adopted or
        // refused.
        return randomInstallId().also { store.put(KEY_INSTALL_ID_CANDIDATE, it) }
    }

    /** Stores [id] as the install id and drops the pending candidate if it matches. */
    suspend fun adoptInstallId(id: String) {
        if (store.get(KEY_INSTALL_ID) != id) {
            store.put(KEY_INSTALL_ID, id)
        }
        // A candidate that differs from the adopted id is kept for later calls.
        if (store.get(KEY_INSTALL_ID_CANDIDATE) == id) store.remove(KEY_INSTALL_ID_CANDIDATE)
    }

    /**
     * Records the current device token's digest as the move proof, then clears
     * the JWT, device token and device id.
     */
    suspend fun clearSession() {
        val currentToken = store.get(KEY_DEVICE_TOKEN)
            ?.takeIf { it.isNotEmpty() }
        if (currentToken != null) {
            // The digest must be taken before the token is removed below, or the proof of the old
            // device would be lost.
            store.put(KEY_MOVE_PROOF, sha256Hex(currentToken))
        }
        store.remove(KEY_JWT)
        store.remove(KEY_DEVICE_TOKEN)
        store.remove(KEY_DEVICE_ID)
    }

    /** Clears the session, the install id, the move proof and any pending candidate. */
    suspend fun forgetInstall() {
        clearSession()
        store.remove(KEY_INSTALL_ID)
        // This also drops the proof that the clearSession call above may have just written.
        store.remove(KEY_MOVE_PROOF)
        store.remove(KEY_INSTALL_ID_CANDIDATE)
    }

    private companion object {
        const val KEY_JWT = "session.jwt"
        const val KEY_DEVICE_TOKEN = "session.device_token"
        const val KEY_DEVICE_ID = "session.device_id"
        const val KEY_INSTALL_ID = "session.install_id"
        const val KEY_MOVE_PROOF = "session.move_proof"
        const val KEY_INSTALL_ID_CANDIDATE = "session.install_id_candidate"
        const val ACCOUNT_ID_DOMAIN = "|account:"
    }
}
