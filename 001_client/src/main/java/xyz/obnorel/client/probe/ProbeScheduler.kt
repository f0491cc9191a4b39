package xyz.obnorel.client.probe

/**
 * Нужно ли пробовать скорость узлов; `null` — проба не нужна.
 *
 * Триггеры проверяются по приоритету:
 *   * FIRST_RUN — пробы ещё не было ни разу;
 *   * NETWORK_CHANGED — тип/класс сети изменился;
 *   * DEGRADED — активная точка заметно хуже своего базелайна;
 *   * CONFIRMING — позиция ждёт подтверждения и прошло [ProbeContext.confirmIntervalMillis];
 *   * INTERVAL — каждые [ProbeContext.intervalMillis].
 * Время, идущее назад (отрицательный промежуток), тоже запускает пробу.
 */
fun shouldProbe(context: ProbeContext): ProbeTrigger? = when {
    // First match wins: FIRST_RUN beats a network change seen at the same time.
    !context.everProbed -> ProbeTrigger.FIRST_RUN
    context.networkChanged -> ProbeTrigger.NETWORK_CHANGED
    context.activeDegraded -> ProbeTrigger.DEGRADED
    // With a 0 interval, confirmation is skipped and falls through to INTERVAL.
    context.awaitingConfirmation && context.confirmIntervalMillis > 0 &&
        (context.nowMillis - context.lastProbeAtMillis < 0 ||
            context.nowMillis - context.lastProbeAtMillis >= context.confirmIntervalMillis)
    -> ProbeTrigger.CONFIRMING
    // A negative gap means the clock moved back. Without this check, probing would stop until the
    // clock caught up.
    context.nowMillis - context.lastProbeAtMillis < 0 ||
        context.nowMillis - context.lastProbeAtMillis >= context.intervalMillis
    -> ProbeTrigger.INTERVAL

    else -> null
}
