/*
 * Decodes trial availability, treating an absent available key as false.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.Serializable

@Serializable
data class TrialDto(val available: Boolean = false)
