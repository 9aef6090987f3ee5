/*
 * Holds the shell's fixed colors in one shared object; OpusTheme maps magenta, ink, surface and
 * textPrimary into its Material color scheme.
 */
package com.talvalor.opus.media.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Opus brand palette used by the dark application shell.
 */
object OpusColors {
    /**
     * Each value is written as 0xAARRGGBB with alpha FF, so every color here is fully opaque.
     */
    val ink = Color(0xFF0F0F18)
    val backdrop = Color(0xFF08080D)
    val sidebar = Color(0xFF13121C)
    val surface = Color(0xFF1A1925)
    val surfaceRaised = Color(0xFF1E1C29)
    val line = Color(0xFF2D2B38)

    val magenta = Color(0xFFCE0171)
    val magentaSoft = Color(0xFFF05AA8)

    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFB8B8BC)
    val textMuted = Color(0xFF8C8B94)

    /** Color for clickable text. */
    val link = Color(0xFF5AA6FF)

    val success = Color(0xFF4ABF7E)

    val closeHover = Color(0xFFC42B1C)
}
