package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer

/**
 * Clears all continue-watching or recently-watched items. HomeManager shows the cleared or failed
 * popup itself.
 */
internal class EditHomeClearAction(
    private val container: AppContainer,
    private val kind: String,
) {
    suspend operator fun invoke() {
        // Any exception is dropped.
        runCatching {
            // Any kind other than "continue" clears recently watched.
            if (kind == "continue") container.homeManager.clearAllContinueWatching()
            else container.homeManager.clearAllRecentlyWatched()
        }
    }
}
