package xyz.obnorel.client.desktop.ui

import com.sun.jna.Native
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * Gives the Windows frame rounded corners (radius 12 at 100% scale) by clipping the whole
 * top-level window to a rounded region with the standard Win32 region API.
 */
@Suppress("TooGenericExceptionCaught") // a shell touch-up must never crash the window over resizing
object RoundedWindow {
    private const val RADIUS_AT_100_PERCENT = 12

    /**
     * Clips [window]'s frame now and again on every resize, since a window region does not
     * follow the window's size.
     */
    fun attach(window: Window) {
        // The listener only fires on later resizes, so the current size is clipped straight away.
        apply(window)
        window.addComponentListener(
            object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) = apply(window)
            },
        )
    }

    private fun apply(window: Window) {
        // Any JNA or AWT failure is swallowed, and the window keeps its plain frame.
        runCatching {
            val width = window.width
            val height = window.height
            // A window not yet sized is skipped; the next resize event retries.
            if (width <= 0 || height <= 0) return
            // The region is in device pixels, so HiDPI needs the radius scaled off the device
            // transform.
            val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
            // At 150% scaling this is 18. The floor of 1 keeps a rounded corner however small the
            // scale.
            val r = (RADIUS_AT_100_PERCENT * scale).toInt().coerceAtLeast(1)
            // CreateRoundRectRgn takes the corner ellipse's width and height, hence twice the
            // radius.
            val region =
                GDI32.INSTANCE.CreateRoundRectRgn(
                    0,
                    0,
                    width + 1,
                    height + 1,
                    r * 2,
                    r * 2,
                )
            // SetWindowRgn takes ownership of the region handle, so it is not deleted here.
            User32.INSTANCE.SetWindowRgn(
                WinDef.HWND(Native.getComponentPointer(window)),
                region,
                true,
            )
        }
    }
}
