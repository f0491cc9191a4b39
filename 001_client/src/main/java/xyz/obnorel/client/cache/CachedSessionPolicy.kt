/*
 * Bundles the probe plan, the switch policy and an optional reconnect policy into one JSON record
 * that PolicyCache stores.
 */
package xyz.obnorel.client.cache

import kotlinx.serialization.Serializable
import xyz.obnorel.client.api.ProbePlanDto
import xyz.obnorel.client.api.ReconnectPolicyDto
import xyz.obnorel.client.api.SwitchPolicyDto

@Serializable
data class CachedSessionPolicy(
    val probePlan: ProbePlanDto,
    val switchPolicy: SwitchPolicyDto,
    val reconnectPolicy: ReconnectPolicyDto? = null,
)
