/*
 * Sends a home section order to the server. Only a done reply applies it locally and calls onDone;
 * otherwise failedOrderSave is shown as an info popup.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.MutableState
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.HomeSectionConfig
import com.talvalor.opus.media.player.models.PopupType

internal suspend fun saveHomeOrder(
    container: AppContainer,
    toSave: List<HomeSectionConfig>,
    onDone: () -> Unit,
    failedOrderSave: String,
    saving: MutableState<Boolean>,
) {
    // A thrown error becomes null and is treated as a failure.
    val response = runCatching {
        container.userOptionsApi.editHome(toSave)
    }.getOrNull()

    if (response?.done == true) {
        container.homeManager.setOrder(toSave)
        onDone()
    } else {
        container.uiManager.showPopup(failedOrderSave, PopupType.INFO)
    }
    // Reset after either outcome.
    saving.value = false
}
