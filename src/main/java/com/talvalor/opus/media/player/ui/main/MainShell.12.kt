package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.theme.OpusColors

// Loading overlay: a spinner on a scrim, with an optional progress bar below it.
@Composable
fun BoxScope.LoadingOverlay() {
    val loading by UIManager.loading.collectAsState()
    // Returns before the scrim is composed, so nothing of the overlay appears while loading is
    // inactive.
    if (!loading.active) return
    DialogScrim {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spinner(size = 48.dp)
            // The spinner always shows, and the bar is added only on request.
            if (loading.showBar) {
                // The clip on this track also rounds the fill drawn inside it.
                Box(
                    modifier = Modifier
                        .width(280.dp)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(OpusColors.line),
                ) {
                    // Progress is clamped to 0..1 so an out-of-range value can never overflow or
                    // invert the track. For example, 0.5 fills 140dp of the 280dp track.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(loading.progress.toFloat().coerceIn(0f, 1f))
                            .height(6.dp)
                            .background(OpusColors.magenta)
                    )
                }
            }
        }
    }
}
