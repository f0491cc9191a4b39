/*
 * Holds the session reply decoded by kotlinx.serialization, grouping subscription, UI, probing and
 * switching settings with optional extras such as reconnect rules, mirrors and news.
 */
package xyz.obnorel.client.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    // core
    val subscription: SubscriptionDto,
    val ui: UiFlagsDto,
    @SerialName("probe_plan") val probePlan: ProbePlanDto,
    @SerialName("switch_policy") val switchPolicy: SwitchPolicyDto,

    // optional fields, defaulted when absent from the payload
    @SerialName("reconnect_policy") val reconnectPolicy: ReconnectPolicyDto? = null,
    val successor: SuccessorDto? = null,
    @SerialName("min_version") val minVersion: MinVersionDto? = null,
    val mirrors: MirrorsDto? = null,
    val news: NewsDto? = null,
    val trial: TrialDto? = null,
    @SerialName("telegram_linked") val telegramLinked: Boolean = false,
)
