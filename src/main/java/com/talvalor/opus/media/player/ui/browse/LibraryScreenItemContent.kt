/*
 * Composes one lazy-grid poster cell for a channel, requesting more channels as the grid nears its
 * end and wiring the click to a remembered handler.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talvalor.opus.media.player.models.Channel

class LibraryScreenItemContent(
    private val items: List<Channel>,
    private val viewModel: BrowseViewModel,
    private val state: State<BrowseViewModel.UiState>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // Fires for the last 12 positions of the state's channel list: with 100 channels, indices
        // 88 to 99 make the call.
        if (index >= state.value.channels.size - 12) {
            viewModel.onChannelAppeared(index)
        }
        PosterCard(
            title = channel.name.orEmpty(),
            imageUrl = channel.streamIcon ?: channel.image,
            subtitle = channel.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
            progress = viewModel.continueWatchingProgress(channel),
            onClick = remember(viewModel, channel) { LibraryChannelClick(viewModel, channel) },
        )
    }
}
