/*
 * Converts the item to a channel and hands it to the favorite manager's setFavorites, catching and
 * discarding any exception.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem

suspend fun setFavoriteSuspend(container: AppContainer, item: ContinueWatchingItem) {
    runCatching {
        container.favoriteManager.setFavorites(item.toChannel())
    }
}
