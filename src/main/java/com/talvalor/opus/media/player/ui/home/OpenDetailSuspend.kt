/*
 * Converts the item to a channel and passes it to the preview manager's openDetail, discarding any
 * exception thrown.
 */
package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem

suspend fun openDetailSuspend(container: AppContainer, item: ContinueWatchingItem) {
    runCatching {
        container.previewManager.openDetail(item.toChannel())
    }
}
