package xyz.obnorel.client.settings

/**
 * The size and position of the desktop window, restored on the next launch. A
 * null [x]/[y] means the position is not remembered — only the size is.
 */
data class WindowBounds(val width: Int, val height: Int, val x: Int?, val y: Int?)
