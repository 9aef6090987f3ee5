package com.talvalor.opus.media.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.ui.components.with
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Push the edited category lists for every dirty tab. If all pushes succeed, reload remote playlist
 * data, show the saved popup and dismiss; otherwise show the failure popup.
 */
internal suspend fun saveEditedCategories(
    dirty: MutableState<Set<String>>,
    container: AppContainer,
    saved: String,
    onDismiss: () -> Unit,
    failed: String,
    edited: Map<String, SnapshotStateList<JsonObject>>,
    id: String,
    saving: MutableState<Boolean>,
) {
    // map is eager, so every dirty tab is pushed even after an earlier failure; an empty dirty set
    // counts as success.
    val ok = dirty.value.map { t ->
        // Re-number order from the final list (first item forced visible) and push each tab.
        val payload = (edited[t] ?: emptyList()).mapIndexed { i, c ->
            c.with("order", JsonPrimitive(i))
                .let { if (i == 0) it.with("visible", JsonPrimitive(true)) else it }
        }
        // A thrown push is treated the same as a false result.
        runCatching { container.extrasApi.pushCategories(id, t, payload) }.getOrDefault(false)
    }.all { it }
    if (ok) {
        // A failed reload is ignored; the saved popup and dismiss still follow.
        runCatching { container.playlistManager.getDataFromRemote() }
        container.uiManager.showPopup(saved, PopupType.SUCCESS)
        onDismiss()
    } else container.uiManager.showPopup(failed, PopupType.INFO)
    saving.value = false
}
