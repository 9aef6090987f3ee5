package com.talvalor.opus.media.player.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.content.SearchManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.startPlayback
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel @Inject constructor(
    val searchManager: SearchManager,
    internal val playerManager: PlayerManager,
    internal val previewManager: PreviewManager,
) : ViewModel() {

    /** Remembers which result you opened, so we can hand D-pad focus back to the
     * right poster after full screen returns. Cleared when `onDisappear` runs. */
    private var openedFromID: String? = null
    private val _restoreFocusID = MutableStateFlow<String?>(null)
    val restoreFocusID: StateFlow<String?> = _restoreFocusID.asStateFlow()

    fun setText(value: String) {
        searchManager.setText(value)
    }

    fun onItemFocused(channel: Channel) {
        val id = channel.searchFocusID
        // Moving focus to a different card drops a pending restore so it can't pull focus back
        // later. Refocusing the same card keeps it.
        if (_restoreFocusID.value != null && _restoreFocusID.value != id) {
            _restoreFocusID.value = null
        }
    }

    /**
     * Open Detail for a movie/series result. Live channels short-circuit straight
     * into the player via [PlayerManager.startPlayback]. Failures other than
     * cancellation are ignored.
     */
    fun selectItem(channel: Channel) {
        // Recorded before launching, so the id is kept even when opening fails.
        openedFromID = channel.searchFocusID
        viewModelScope.launch {
            // runCatching also catches CancellationException, so onFailure rethrows it to keep
            // cancellation working while other failures are dropped.
            runCatching {
                if (channel.streamType == StreamType.LIVE.rawValue) {
                    playerManager.startPlayback(channel)
                } else {
                    previewManager.openDetail(channel)
                }
            }.onFailure { if (it is CancellationException) throw it }
        }
    }

    /** Restore D-pad focus to the last-opened card once full screen pops back. */
    fun restoreFocusAfterFullScreen() {
        val target = openedFromID ?: return
        // Restore only if that card is still in the current results; otherwise no poster could
        // take focus.
        if (searchManager.state.value.results.any { it.searchFocusID == target }) {
            _restoreFocusID.value = target
        }
    }

    fun onRestoreConsumed(id: String) {
        // Clears only a matching id, so a newer target set in the meantime survives.
        if (_restoreFocusID.value == id) _restoreFocusID.value = null
    }

    /** Clears focus bookkeeping and resets the search store when search closes. */
    fun onDisappear() {
        openedFromID = null
        _restoreFocusID.value = null
        searchManager.resetSearchStore()
    }

    /**
     * Live items have no resume progress and always give null.
     */
    fun progressFor(item: HomeItemConvertible): Double? =
        if (item.homeItemStreamType == StreamType.LIVE.rawValue) null
        else playerManager.continueWatchingProgress(
            item.homeItemStreamURL,
            item.homeItemStreamId,
            item.homeItemStreamType,
        )
}
