package xyz.obnorel.client.design

import androidx.compose.ui.graphics.Color

object Palette {
    val GroundDeep     = Color(0xFF0B1210)
    val Ground         = Color(0xFF121B18)
    val Surface        = Color(0xFF16211D)
    val Ink            = Color(0xFFEEF3EF)
    val InkMuted       = Color(0xFF8F9E96)
    val Brass          = Color(0xFFC4A574)
    val OnBrass        = Color(0xFF1A140C)
    val Jade           = Color(0xFF5F9E8C)
    /**
     * Alias of Jade, so recolouring Jade also changes Ok.
     */
    val Ok             = Jade
    val Warn           = Color(0xFFD9A05B)
    val Fail           = Color(0xFFC97B6E)
    /**
     * Ink and Brass at about 10% and 16% alpha (0x1A, 0x29).
     */
    val Line           = Color(0x1AEEF3EF)
    val LineBrass      = Color(0x29C4A574)
}
