/*
 * Click handler for a continue-watching item: series items are handed to the view model's
 * selection, while every other item starts playback in a new coroutine.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.StreamType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContinueWatchingPlayAction(
    private val item: ContinueWatchingItem,
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        // Any value other than SERIES.rawValue, including unrecognized ones, takes the playback
        // branch.
        if (item.homeItemStreamType == StreamType.SERIES.rawValue) {
            viewModel.selectItem(item)
        } else {
            scope.launch { startPlaybackSuspend(container, item) }
        }
    }
}
