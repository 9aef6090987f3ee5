/*
 * Holds one focused item, with its section key, in a StateFlow and turns focus changes into
 * preview playback after a one-second debounce. Each new focus cancels the pending job, so only an
 * item that stays focused for the full delay is previewed. Selecting an item promotes live
 * channels into the preview slot or opens detail for other types. Restore finds a channel by ID in
 * the current sections, and reapply skips the debounce.
 */
package com.talvalor.opus.media.player.ui.shared

import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks the focused item of the Live sections and applies it to the
 * preview slot after a debounce.
 */
class LivePreviewFocusing(
    private val scope: CoroutineScope,
    private val slot: PreviewSlot,
    private val previewPlayerManager: PreviewPlayerManager,
    private val previewManager: PreviewManager,
    private val liveFocusSections: () -> List<Pair<String, List<HomeItemConvertible>>>,
) {
    /**
     * The section key is kept with the item so the same channel in two sections can be told apart.
     */
    data class FocusTarget(
        val sectionKey: String,
        val item: HomeItemConvertible,
    )

    private val _focused = MutableStateFlow<FocusTarget?>(null)
    val focused: StateFlow<FocusTarget?> = _focused.asStateFlow()

    private var previewFocusDebounce: Job? = null

    fun focusItem(item: HomeItemConvertible, sectionKey: String) {
        _focused.value = FocusTarget(sectionKey, item)
        // Focusing the channel that is waiting to be restored clears its restore ID, so a later
        // restore does not jump back to it.
        if (previewPlayerManager.liveFocusRestoreID == item.toChannel().id) {
            previewPlayerManager.clearLiveFocusRestoreID()
        }
        // Focusing A and then B within 1000 ms cancels A's job, so only B's preview starts.
        previewFocusDebounce?.cancel()
        previewFocusDebounce = scope.launch {
            delay(FOCUS_DEBOUNCE_MS)
            applyPreviewFocus(item)
        }
    }

    fun selectItem(item: HomeItemConvertible) {
        val channel = item.toChannel()
        // Non-live items open detail in the background. Failures other than cancellation are
        // dropped.
        if (item.homeItemStreamType != StreamType.LIVE.rawValue) {
            scope.launch {
                runCatching { previewManager.openDetail(channel) }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
            }
            return
        }
        previewPlayerManager.promoteLivePreview(channel, slot)
    }

    fun restoreLiveFocusIfNeeded(channelID: String?): FocusTarget? {
        if (channelID == null) return null
        val target = liveFocusTarget(channelID)
        // If the channel is in no section, the restore ID is cleared. The existing focus is kept
        // and returned unchanged.
        if (target == null) {
            previewPlayerManager.clearLiveFocusRestoreID()
            return _focused.value
        }
        _focused.value = target
        return target
    }

    /**
     * Re-apply the currently focused preview. Returns true if there was a
     * focused item to apply.
     */
    fun reapplyFocusedPreview(): Boolean {
        val target = _focused.value ?: return false
        // The pending debounced job is cancelled so it cannot apply a preview again after this
        // immediate one.
        previewFocusDebounce?.cancel()
        applyPreviewFocus(target.item)
        return true
    }

    /**
     * Only the pending preview is cancelled. The focused value and its flow are left as they are.
     */
    fun cancel() {
        previewFocusDebounce?.cancel()
        previewFocusDebounce = null
    }

    private fun applyPreviewFocus(item: HomeItemConvertible) {
        val channel = item.toChannel()
        if (item.homeItemStreamType == StreamType.LIVE.rawValue) {
            previewPlayerManager.startLivePreview(channel, slot)
        } else {
            // The live preview is stopped before a non-live preview is requested for the same
            // slot.
            previewPlayerManager.stopLivePreview()
            previewPlayerManager.getPreview(channel, slot)
        }
    }

    private fun liveFocusTarget(channelID: String): FocusTarget? {
        val sections = liveFocusSections()
        val current = _focused.value?.sectionKey
        // The currently focused section is searched first. For example, with channel "7" in both
        // "favorites" and "all" and focus in "all", the result stays in "all".
        val currentSection = sections.firstOrNull { it.first == current }
        val sameSectionItem = currentSection?.second
            ?.firstOrNull { it.toChannel().id == channelID }
        if (sameSectionItem != null && current != null) {
            return FocusTarget(current, sameSectionItem)
        }

        // Otherwise, the first section in list order that contains the channel wins.
        for (section in sections) {
            val item = section.second.firstOrNull { it.toChannel().id == channelID } ?: continue
            return FocusTarget(section.first, item)
        }
        return null
    }

    private companion object {
        const val FOCUS_DEBOUNCE_MS = 1_000L
    }
}
