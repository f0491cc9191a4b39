package xyz.obnorel.client.design

/** Фазы анимации глобуса: вращение, пульс и искра. */
data class GlobePhases(val spin: Float, val pulse: Float, val spark: Float)
