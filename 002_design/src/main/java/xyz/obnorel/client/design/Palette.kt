/*
 * Shared colour constants in 0xAARRGGBB form; line and lineBrass reuse the ink and brass RGB
 * values at low alpha.
 */
package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color

object Palette {
    val groundDeep     = Color(0xFF0B1210)
    val ground         = Color(0xFF121B18)
    val surface        = Color(0xFF16211D)
    val ink            = Color(0xFFEEF3EF)
    val inkMuted       = Color(0xFF8F9E96)
    val brass          = Color(0xFFC4A574)
    val onBrass        = Color(0xFF1A140C)
    val jade           = Color(0xFF5F9E8C)
    /**
     * ok aliases jade, so the two hold the same colour.
     */
    val ok             = jade
    val warn           = Color(0xFFD9A05B)
    val fail           = Color(0xFFC97B6E)
    /**
     * Alpha 0x1A is 26/255, about 10% opacity.
     */
    val line           = Color(0x1AEEF3EF)
    val lineBrass      = Color(0x29C4A574)
    /** Jade and Brass at 0.7 alpha. */
    val jade70         = jade.copy(alpha = 0.7f)
    val brass70        = brass.copy(alpha = 0.7f)
}
