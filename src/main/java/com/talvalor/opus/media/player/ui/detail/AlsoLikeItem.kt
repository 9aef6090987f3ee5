/*
 * Renders one channel of a list as a 140 dp wide poster card. Clicking it hands onSelect a copy of
 * that channel with its stream type set to VOD.
 */
package com.talvalor.opus.media.player.ui.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.ui.browse.PosterCard

internal class AlsoLikeItem(
    private val items: List<Channel>,
    private val onSelect: (Channel) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The click lambda is remembered on onSelect and item, so it is rebuilt only when either
        // changes. A null name is shown as an empty title.
        PosterCard(
            item.name.orEmpty(),
            item.streamIcon,
            null,
            null,
            // Selected items are opened as VOD.
            remember(onSelect, item) { { onSelect(item.copy(streamType = StreamType.VOD.rawValue)) } },
            Modifier.width(140.dp),
        )
    }
}
