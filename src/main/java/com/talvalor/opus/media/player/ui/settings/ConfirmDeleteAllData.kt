package com.talvalor.opus.media.player.ui.settings

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.PopupType

/** Deletes all data; logs out on success or shows the given failure message otherwise. */
internal suspend fun confirmDeleteAllData(
    viewModel: SettingsViewModel,
    container: AppContainer,
    failed: String,
) {
    // A thrown exception is treated the same as a false result, so either case shows the failure
    // popup.
    val ok = runCatching { container.extrasApi.deleteAllData() }.getOrDefault(false)
    if (ok) viewModel.logout() else container.uiManager.showPopup(failed, PopupType.INFO)
}
