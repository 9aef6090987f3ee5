package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.PopupType

private suspend fun clearContinueWatching(
    container: AppContainer,
    clearedText: String,
) {
    // A thrown error counts as nothing removed, so no popup appears.
    val removed = runCatching {
        container.homeManager.clearAllContinueWatching()
    }.getOrDefault(false)

    if (removed) {
        container.uiManager.showPopup(clearedText, PopupType.SUCCESS)
    }
}
