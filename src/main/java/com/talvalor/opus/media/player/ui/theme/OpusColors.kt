package com.talvalor.opus.media.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opus brand palette used by the dark application shell.
 */
object OpusColors {
    /**
     * Values are ARGB; the leading FF makes every color fully opaque.
     */
    val Ink = Color(0xFF0F0F18)
    val Backdrop = Color(0xFF08080D)
    val Sidebar = Color(0xFF13121C)
    val Surface = Color(0xFF1A1925)
    val SurfaceRaised = Color(0xFF1E1C29)
    val Line = Color(0xFF2D2B38)

    /**
     * Magenta serves as the Material primary color in OpusTheme.
     */
    val Magenta = Color(0xFFCE0171)
    val MagentaSoft = Color(0xFFF05AA8)

    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFB8B8BC)
    val TextMuted = Color(0xFF8C8B94)

    /** Color for clickable text. */
    val Link = Color(0xFF5AA6FF)

    val Success = Color(0xFF4ABF7E)

    val CloseHover = Color(0xFFC42B1C)
}
