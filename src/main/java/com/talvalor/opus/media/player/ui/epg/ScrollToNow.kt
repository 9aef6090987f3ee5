/*
 * Scrolls the timeline to show the current time, starting half an hour earlier.
 */
package com.talvalor.opus.media.player.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal suspend fun scrollToNow(dayStart: Long, timeline: ScrollState, density: Density) {
    // dayStart is in epoch seconds; ten hours after it this gives 600 − 30 = 570 minutes, and
    // earlier times clamp to 0.
    val nowIndex = ((System.currentTimeMillis() / 1000 - dayStart) / 60 - 30).coerceAtLeast(0)
    timeline.animateScrollTo(
        with(density) { (DP_PER_MINUTE * nowIndex.toFloat()).dp.roundToPx() },
    )
}
