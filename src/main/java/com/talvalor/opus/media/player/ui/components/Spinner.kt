/*
 * Wraps Material's indeterminate progress ring in the app's colours.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.talvalor.opus.media.player.ui.theme.OpusColors

/** An endless loading ring in the brand colour. */
@Composable
fun Spinner(size: Dp) {
    // The stroke scales with the ring: a 48dp ring gets 4dp and a 24dp ring gets 2dp.
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = OpusColors.magenta,
        trackColor = OpusColors.line,
        strokeWidth = size / 12,
    )
}
