package xyz.obnorel.client.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

/** Decoded once, lazily. Null if the resource is missing or can't be
 *  decoded. */
val splashImage: ImageBitmap? by lazy {
    // Read or decode errors become null, and ImageIO.read gives null for unreadable formats.
    runCatching {
        SplashLoader::class.java.classLoader
            .getResourceAsStream("opendoor-splash.jpg")
            ?.use { ImageIO.read(it)?.toComposeImageBitmap() }
    }.getOrNull()
}
