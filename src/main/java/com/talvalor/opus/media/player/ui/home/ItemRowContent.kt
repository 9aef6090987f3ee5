/*
 * Picks the card for one row item by index: live streams get a LiveCard, items with positive
 * progress get a WideCard when wideProgressCards is on, and the rest get a 150 dp PosterCard, each
 * forwarding clicks to onSelect.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.browse.PosterCard

internal class ItemRowContent(
    private val items: List<HomeItemConvertible>,
    private val onSelect: (HomeItemConvertible) -> Unit,
    private val progress: (HomeItemConvertible) -> Double?,
    private val wideProgressCards: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Progress is never computed for live items.
        if (item.homeItemStreamType == StreamType.LIVE.rawValue) {
            LiveCard(item = item, onClick = { onSelect(item) })
        } else {
            val prog = progress(item)
            // Null or 0.0 progress falls through to the poster, while 0.4 with wide cards on gives
            // a WideCard.
            if (wideProgressCards && prog != null && prog > 0.0) {
                WideCard(item = item, progress = prog, onClick = { onSelect(item) })
            } else {
                PosterCard(title = item.homeItemName ?: "", imageUrl = item.homeItemImageURL, subtitle = null, progress = prog, onClick = { onSelect(item) }, modifier = Modifier.width(150.dp))
            }
        }
    }
}
