/*
 * Each invoke launches a separate coroutine in the given scope that submits the item as a favorite
 * and returns immediately, so the caller sees no result or failure.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetFavoriteAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val item: ContinueWatchingItem,
) : () -> Unit {
    override fun invoke() {
        scope.launch { setFavoriteSuspend(container, item) }
    }
}
