package com.talvalor.opus.media.player.ui.home

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.PopupType

/** Clears all continue-watching or recently-watched items and confirms success. */
internal class EditHomeClearAction(
    private val container: AppContainer,
    private val kind: String,
    private val continueCleared: String,
    private val recentCleared: String,
) {
    suspend operator fun invoke() {
        // Any exception counts as not cleared, so no popup appears; only a true result shows
        // success.
        val cleared = runCatching {
            // Any kind other than "continue" clears recently watched.
            if (kind == "continue") container.homeManager.clearAllContinueWatching()
            else container.homeManager.clearAllRecentlyWatched()
        }.getOrDefault(false)
        if (cleared) container.uiManager.showPopup(
            if (kind == "continue") continueCleared else recentCleared,
            PopupType.SUCCESS,
        )
    }
}
