package xyz.obnorel.client.design

/**
 * Состояние глобуса, которое переживает кадры: один объект на всю жизнь глобуса.
 */
class GlobeMemo {
    /**
     * Null until set, so callers must handle the unset case.
     */
    var heldFacing: Double? = null

    var holding: Boolean = false
    var spinBase: Double = 0.0

    var lastMid: ProjectedPoint? = null
}
