/*
 * Composes one live TV channel row. It requests more channels near the list's end and marks the
 * row as selected or favorite. It also gives the row remembered focus and select handlers that
 * update the shared selection and the view model.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel

class LiveTvItemContent(
    private val items: List<Channel>,
    private val viewModel: BrowseViewModel,
    private val current: Channel?,
    private val state: State<BrowseViewModel.UiState>,
    private val favorites: State<*>,
    private val container: AppContainer,
    private val selected: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // With a threshold of T and N loaded channels, indices N−T and above trigger loading.
        if (index >= state.value.channels.size - BrowseViewModel.LOAD_MORE_THRESHOLD) viewModel.onChannelAppeared(index)
        // Reading the favorites state makes the row recompose when favorites change.
        favorites.value
        ChannelRow(
            number = index + 1,
            channel = channel,
            isSelected = channel.id == current?.id,
            isFavorite = container.favoriteManager.findFavorite(channel) != null,
            onFocus = remember(channel, viewModel) { LiveTvChannelFocus(channel, viewModel, selected) },
            onSelect = remember(channel, viewModel) { LiveTvChannelSelect(channel, viewModel, selected) },
        )
    }
}
