/*
 * Decodes a trial activation reply; a missing already_processed key decodes as false.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrialActivationResponse(
    val ok: Boolean,
    @SerialName("already_processed") val alreadyProcessed: Boolean = false,
)
