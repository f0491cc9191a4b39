package xyz.obnorel.client.desktop

import java.awt.GraphicsEnvironment

import xyz.obnorel.client.settings.WindowBounds

internal const val DEFAULT_WINDOW_WIDTH = 980
internal const val DEFAULT_WINDOW_HEIGHT = 780
internal const val MIN_WINDOW_WIDTH = 840
internal const val MIN_WINDOW_HEIGHT = 560

/** Margin subtracted from the work area's width and height when capping the
 *  window size. */
internal const val WORK_AREA_MARGIN = 24
/** How many px of the window must stay inside the work area for the saved
 *  position to count as "visible". */
internal const val VISIBLE_STRIP = 80

/**
 * Fits remembered window bounds to the current work area. The size (or the default
 * size) is clamped between the minimum and the work area minus [WORK_AREA_MARGIN];
 * the saved position is kept only if enough of the window stays reachable, otherwise
 * it is dropped so the window is placed afresh.
 */
internal fun initialWindowBounds(saved: WindowBounds?, area: WorkArea): WindowBounds {
    // The floor keeps coerceIn's range valid on small screens, since coerceIn throws when max <
    // min. An 800px-wide area gives maxW 840, so the window is wider than the screen.
    val maxW = (area.width - WORK_AREA_MARGIN).coerceAtLeast(MIN_WINDOW_WIDTH)
    val maxH = (area.height - WORK_AREA_MARGIN).coerceAtLeast(MIN_WINDOW_HEIGHT)
    val w = (saved?.width ?: DEFAULT_WINDOW_WIDTH).coerceIn(MIN_WINDOW_WIDTH, maxW)
    val h = (saved?.height ?: DEFAULT_WINDOW_HEIGHT).coerceIn(MIN_WINDOW_HEIGHT, maxH)
    val x = saved?.x
    val y = saved?.y
    // At least 80px must overlap horizontally and above the bottom edge, and the top may sit at
    // most 8px above the area so the title bar stays grabbable. With area x=0 and w=980, a saved
    // x=-950 gives 30-80=-50, which is not > 0, so the position is dropped.
    val visible = x != null && y != null &&
        x + w - VISIBLE_STRIP > area.x && x + VISIBLE_STRIP < area.x + area.width &&
        y >= area.y - 8 && y + VISIBLE_STRIP < area.y + area.height
    return if (visible) {
        WindowBounds(w, h, x, y)
    } else {
        WindowBounds(w, h, null, null)
    }
}

/** The usable screen area from [GraphicsEnvironment.getMaximumWindowBounds], or
 *  1280x720 at the origin if it can't be read. */
internal fun currentWorkArea(): WorkArea =
    runCatching {
        val b = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        WorkArea(b.x, b.y, b.width, b.height)
    }.getOrElse {
        // Covers a headless environment, where getMaximumWindowBounds throws HeadlessException.
        WorkArea(0, 0, 1280, 720)
    }

/** A screen's usable area in pixels. */
internal data class WorkArea(val x: Int, val y: Int, val width: Int, val height: Int)
