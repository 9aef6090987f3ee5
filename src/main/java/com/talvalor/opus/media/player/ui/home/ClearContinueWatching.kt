package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer

internal suspend fun clearContinueWatching(
    container: AppContainer,
) {
    // HomeManager shows the cleared or failed popup itself; a thrown error is dropped.
    runCatching {
        container.homeManager.clearAllContinueWatching()
    }
}
