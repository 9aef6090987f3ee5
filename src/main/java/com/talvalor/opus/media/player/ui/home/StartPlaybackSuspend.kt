/*
 * Starts playback of the item, converted to a channel, through startPlayback on the player
 * manager; any exception is caught and dropped, so failures stay silent.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.stores.playback.startPlayback

suspend fun startPlaybackSuspend(container: AppContainer, item: ContinueWatchingItem) {
    runCatching {
        container.playerManager.startPlayback(item.toChannel())
    }
}
