/*
 * Animates the guide timeline by a number of hours from its current position.
 */
package com.talvalor.opus.media.player.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal suspend fun scrollToHour(timeline: ScrollState, density: Density, hours: Int) {
    val target = timeline.value + with(density) { (DP_PER_MINUTE * (hours * 60f)).dp.roundToPx() }
    // Clamped so negative or large hour counts stop at either end of the scroll range.
    timeline.animateScrollTo(target.coerceIn(0, timeline.maxValue))
}
