package xyz.obnorel.client.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.RenderingHints
import java.awt.image.BufferedImage

import javax.imageio.ImageIO

import xyz.obnorel.client.design.Palette
import xyz.obnorel.client.state.AppState

/**
 * The authored app icon loaded from resources, or null when it is missing or
 * cannot be read.
 */
internal val appIconImage: ImageBitmap? by lazy {
    // Any read or decode failure becomes null, and lazy caches that null, so a failed load is
    // never retried.
    runCatching {
        AppIconLoader.javaClass.classLoader
            .getResourceAsStream("opendoor-icon.png")
            ?.use(ImageIO::read)
            ?.toComposeImageBitmap()
    }.getOrNull()
}

/** The mark for the system tray: the authored icon with a state dot, or the
 *  drawn mark when the icon is unavailable.
 *
 *  Polarity inverts with the taskbar: the frame colour follows [lightTaskbar]. */
internal fun trayIconPainter(state: AppState, lightTaskbar: Boolean): Painter {
    val authored = appIconImage
    return if (authored != null) {
        AppIconPainter(authored, stateDot = trayLeafColor(state))
    } else {
        MarkPainter(
            frame = trayFrameColor(lightTaskbar),
            leaf = trayLeafColor(state),
        )
    }
}

/** The authored icon rescaled to each size the OS may draw from; empty when
 *  the icon cannot be loaded. Sizes that fail to render are skipped. */
internal fun taskbarIconImages(): List<BufferedImage> {
    // Reads the resource again as a BufferedImage on every call; the cached appIconImage is not
    // used here.
    val authored = runCatching {
        AppIconLoader.javaClass.classLoader
            .getResourceAsStream("opendoor-icon.png")?.use(ImageIO::read)
    }.getOrNull() ?: return emptyList()
    // mapNotNull drops sizes whose render threw, so the list may be shorter than six.
    return listOf(16, 20, 24, 32, 48, 256).mapNotNull { size ->
        runCatching {
            val dst = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            dst.createGraphics().run {
                // Bilinear interpolation smooths heavy downscaling, such as to 16 px.
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                // Stretches the whole source to size×size, so a non-square source is distorted.
                drawImage(authored, 0, 0, size, size, null)
                dispose()
            }
            dst
        }.getOrNull()
    }
}

/**
 * The icon for taskbar and window surfaces: the authored icon, or the drawn
 * mark in brass when the icon is unavailable, with its frame following
 * [lightTaskbar].
 */
internal fun windowIconPainter(lightTaskbar: Boolean): Painter {
    val authored = appIconImage
    return if (authored != null) {
        // No state dot: the app-wide icon is state-neutral.
        AppIconPainter(authored, stateDot = null)
    } else {
        MarkPainter(
            frame = trayFrameColor(lightTaskbar),
            leaf = Palette.brass70,
        )
    }
}
