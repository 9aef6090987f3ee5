/*
 * Coroutine block that saves the current channel through the favorite manager, copied with its
 * stream type set to live, and only afterwards tells the view model that favorites changed.
 */
package com.talvalor.opus.media.player.ui.browse

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import kotlinx.coroutines.CoroutineScope

internal class LiveTvToggleFavorite(
    private val container: AppContainer,
    private val current: Channel,
    private val viewModel: BrowseViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.favoriteManager.setFavorites(current.copy(streamType = StreamType.LIVE.rawValue))
        viewModel.onFavoritesChanged()
    }
}
