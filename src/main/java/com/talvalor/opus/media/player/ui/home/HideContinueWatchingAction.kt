/*
 * Each invoke launches a separate coroutine in the given scope to hide the item and returns
 * immediately, so repeated invocations send repeated hide requests.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HideContinueWatchingAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val item: ContinueWatchingItem,
) : () -> Unit {
    override fun invoke() {
        scope.launch { hideContinueWatchingSuspend(container, item) }
    }
}
