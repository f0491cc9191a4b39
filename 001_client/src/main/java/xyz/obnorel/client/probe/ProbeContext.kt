package xyz.obnorel.client.probe

/**
 * Снимок времени и сети для [shouldProbe].
 */
data class ProbeContext(
    /** Момент последней пробы (epoch millis). */
    val lastProbeAtMillis: Long,
    /** Текущее время (epoch millis). */
    val nowMillis: Long,
    /** Базовый интервал проб. */
    val intervalMillis: Long,
    /** Изменился тип/класс сети с прошлой пробы. */
    val networkChanged: Boolean,
    /** Активная точка заметно хуже своего базелайна. */
    val activeDegraded: Boolean,
    /** Проба уже была хотя бы раз. */
    val everProbed: Boolean,
    /**
     * Позиция активной точки ждёт подтверждения: проба нужна, если новых проб не было
     * дольше [confirmIntervalMillis].
     */
    val awaitingConfirmation: Boolean = false,
    /** Интервал подтверждающих проб; 0 — подтверждение выключено. */
    val confirmIntervalMillis: Long = 0,
)
