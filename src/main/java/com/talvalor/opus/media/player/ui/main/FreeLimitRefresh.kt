/*
 * Refreshes the account and, if it now reports premium, closes the caller's view and shows a
 * success popup.
 */
package com.talvalor.opus.media.player.ui.main

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.PopupType

internal suspend fun refreshFreeLimit(container: AppContainer, onClose: () -> Unit) {
    container.authManager.refreshAccount()
    // Read only after refreshAccount returns; otherwise nothing happens.
    if (container.authManager.isPremium) {
        onClose()
        container.uiManager.showPopup(container.strings[164], PopupType.SUCCESS)
    }
}
