/*
 * Builds the app's Material3 theme: OpusColors fill a dark color scheme and the bundled Montserrat
 * family fills the text styles. OpusTheme then wraps any composable content so that it reads these
 * values from MaterialTheme.
 */
package com.talvalor.opus.media.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** Montserrat font family loaded from the bundled resources. */
val Montserrat = FontFamily(
    Font("font/montserrat_regular.ttf", FontWeight.Normal),
    Font("font/montserrat_medium.ttf", FontWeight.Medium),
    Font("font/montserrat_medium.ttf", FontWeight.SemiBold),
    Font("font/montserrat_bold.ttf", FontWeight.Bold),
)

/**
 * All six typography styles passed below copy this base and change only the weight, so an edit
 * here reaches each of them.
 */
private val base = TextStyle(
    color = OpusColors.textPrimary,
    fontFamily = Montserrat,
)

@Composable
fun OpusTheme(content: @Composable () -> Unit) {
    // Typography slots not passed here keep the Material3 defaults, so they use neither Montserrat
    // nor the white text color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = OpusColors.magenta,
            onPrimary = OpusColors.textPrimary,
            background = OpusColors.ink,
            onBackground = OpusColors.textPrimary,
            surface = OpusColors.surface,
            onSurface = OpusColors.textPrimary,
        ),
        typography = Typography(
            titleLarge = base.copy(fontWeight = FontWeight.Bold),
            titleMedium = base.copy(fontWeight = FontWeight.SemiBold),
            bodyLarge = base,
            bodyMedium = base,
            bodySmall = base,
            labelLarge = base.copy(fontWeight = FontWeight.SemiBold),
        ),
        content = content,
    )
}
