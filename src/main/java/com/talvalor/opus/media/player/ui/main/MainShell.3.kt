package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talvalor.opus.media.player.ui.theme.OpusColors

// Full-size ink-coloured layer; the no-op click handler keeps touches from reaching what lies beneath.
@Composable
private fun PageLayer(content: @Composable () -> Unit) {
    // indication = null stops the swallowed taps from rippling across the whole page; the
    // remembered interaction source survives recomposition.
    Box(
        Modifier
            .fillMaxSize()
            .background(OpusColors.Ink)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content smaller than the page sits at the top-left corner, with ink showing around it.
        content()
    }
}
