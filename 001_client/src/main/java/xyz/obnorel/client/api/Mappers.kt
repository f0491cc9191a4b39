package xyz.obnorel.client.api

import kotlin.math.min
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.RuRoutingProfile
import xyz.obnorel.client.selection.CountryOption
import xyz.obnorel.client.selection.SwitchPolicyConfig

/** Маппинг DTO → типы ядра/селектора. Считает инварианты на границе, не давая мусору дойти до политики. */

fun SwitchPolicyDto.toConfig() = SwitchPolicyConfig(
    minGainRatio = minGainRatio.coerceAtLeast(1.0),
    idleMinGainRatio = min(idleMinGainRatio.coerceAtLeast(1.0), minGainRatio.coerceAtLeast(1.0)),
    confirmSamples = confirmSamples.coerceAtLeast(1),
    cooldownMillis = cooldownSeconds.coerceAtLeast(0) * 1000L,
    activeTrafficBytesPerSecond = activeTrafficBytesPerSecond.coerceAtLeast(1),
    confirmIntervalMillis = confirmIntervalSeconds.coerceAtLeast(0) * 1000L,
    // Неположительное значение — сервер его не задал: берём дефолт конфига.
    crossNodeMinGainRatio = if (crossNodeMinGainRatio > 0.0) {
        // Clamped up to the effective minGainRatio: 0.8 with minGainRatio 1.2 gives 1.2.
        crossNodeMinGainRatio.coerceAtLeast(minGainRatio.coerceAtLeast(1.0))
    } else {
        // Reads the default crossNodeMinGainRatio from a throwaway SwitchPolicyConfig.
        SwitchPolicyConfig(
            minGainRatio = 1.0,
            idleMinGainRatio = 1.0,
            confirmSamples = 1,
            cooldownMillis = 0L,
            activeTrafficBytesPerSecond = 1L,
        ).crossNodeMinGainRatio
    },
)

/**
 * Warmup is capped at half the payload: payload 1000, warmup 800 gives 500. Non-finite or
 * non-positive timeouts become one second.
 */
fun ProbePlanDto.toPlan() = ProbePlan(
    payloadBytes = payloadBytes.coerceAtLeast(0),
    // Прогрев не может съесть весь объём: иначе замеряемой дельты не останется.
    warmupBytes = warmupBytes.coerceAtLeast(0).coerceAtMost(payloadBytes.coerceAtLeast(0) / 2),
    timeoutMillis = ((if (timeoutSeconds.isFinite() && timeoutSeconds > 0) timeoutSeconds else 1.0) * 1000).toLong(),
    intervalMillis = intervalSeconds.coerceAtLeast(0) * 1000L,
    candidates = candidates.coerceAtLeast(1),
)

/**
 * A null DTO maps to ReconnectPolicy.NONE; negative values clamp to zero.
 */
fun ReconnectPolicyDto?.toPolicy(): ReconnectPolicy = if (this == null) ReconnectPolicy.NONE else ReconnectPolicy(
    attempts = attempts.coerceAtLeast(0),
    backoffMillis = backoffSeconds.map { it.coerceAtLeast(0) * 1000L },
)

/**
 * Only the exact role "whitelist" sets whitelistEntry; non-finite or non-positive mbps becomes null.
 */
fun CountryDto.toOption() = CountryOption(
    country = country,
    flag = flag,
    mbps = mbps?.takeIf { it.isFinite() && it > 0 },
    whitelistEntry = role == "whitelist",
)

/** Outbound sing-box из DTO → конфиг ядра. Без тэга outbound нельзя идентифицировать. */
fun JsonObject.toOutboundConfig(): OutboundConfig {
    // A missing tag throws IllegalStateException; the full object is passed through as config.
    val tag = (this["tag"]?.jsonPrimitive?.content)
        ?: error("outbound is missing a tag")
    return OutboundConfig(tag = tag, config = this)
}

/** Маршрутизация: неизвестный профиль → NONE. */
fun RoutingDto.toRouting(): RuRouting = RuRouting(
    profile = when (profile) {
        "normal" -> RuRoutingProfile.NORMAL
        "whitelist" -> RuRoutingProfile.WHITELIST
        else -> RuRoutingProfile.NONE
    },
    directDomains = directDomains,
    tunnelDomains = tunnelDomains,
)
