/*
 * Asks the home manager to hide the item, catching and discarding any thrown exception so callers
 * see no failure.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem

suspend fun hideContinueWatchingSuspend(container: AppContainer, item: ContinueWatchingItem) {
    runCatching {
        container.homeManager.hideContinueWatching(item)
    }
}
