/*
 * Serializable holder for one URL string, handled by kotlinx.serialization.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.Serializable

@Serializable
data class SuccessorDto(val url: String)
