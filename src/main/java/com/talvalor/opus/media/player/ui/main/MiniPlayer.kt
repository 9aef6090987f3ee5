/*
 * Keeps the thumbnail's on/off flag as Compose state and computes its rectangle from the content
 * area and density.
 */
package com.talvalor.opus.media.player.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Floating player thumbnail: bottom right, ~30 % of the width, 16:9.
 */
object MiniPlayer {

    /** Whether the floating thumbnail is active. */
    var active by mutableStateOf(false)

    fun rect(content: Rect, density: Float): Rect {
        // Empty or negative content width gives an empty rectangle.
        if (content.width <= 0f) return Rect.Zero
        val margin = 20f * density
        // At density 1 and width 1000, 30% is 300, raised to 320, so the height is 180.
        val width = (content.width * 0.30f).coerceIn(320f * density, 520f * density)
            .coerceAtMost(content.width - margin * 2)
        val height = width * 9f / 16f
        return Rect(
            left = content.right - margin - width,
            top = content.bottom - margin - height,
            right = content.right - margin,
            bottom = content.bottom - margin,
        )
    }
}
