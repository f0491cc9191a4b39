/*
 * Enumerates the three results a revoke attempt can report.
 */
package xyz.obnorel.client.auth

enum class RevokeOutcome { REVOKED, SIGNED_OUT, FAILED }
