/*
 * Holds the live player's current EPG program in a StateFlow and maps remote buttons to zapping,
 * live-info, play/pause or back. onAppear and onChannelChanged both start refreshCurrentProgram,
 * which cancels any earlier fetch and loads programs for the selected stream in viewModelScope.
 * onDisappear cancels the fetch without clearing state. Channel labels come straight from the
 * metadata provider.
 */
package com.talvalor.opus.media.player.ui.player.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EPGListing
import com.talvalor.opus.media.player.models.playback.InteractionState
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.ZapManager
import com.talvalor.opus.media.player.stores.playback.hideLiveInfo
import com.talvalor.opus.media.player.stores.playback.togglePlayback
import com.talvalor.opus.media.player.ui.player.shared.RemoteButtonAction

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LivePlaybackViewModel @Inject constructor(
        val playerManager: PlayerManager,
        private val zapManager: ZapManager,
        private val liveMetadata: LiveMetadataProvider
) : ViewModel() {
    data class State(val currentProgram: EPGListing? = null)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * At most one program fetch is tracked; each refresh cancels the previous one, so a slow load
     * for an old channel can't overwrite a newer one.
     */
    private var epgJob: Job? = null

    /**
     * Read from playerManager on each access, never cached.
     */
    val shouldShowLiveInfo: Boolean get() = playerManager.interactionState is InteractionState.LiveInfo

    fun onAppear() { refreshCurrentProgram() }

    fun onDisappear() {
        epgJob?.cancel()
        epgJob = null
    }

    fun onChannelChanged() { refreshCurrentProgram() }

    /**
     * Always returns true, so every button counts as handled; RIGHT or LEFT do nothing when the
     * zap state has no next or previous channel.
     */
    fun handleRemoteAction(action: RemoteButtonAction, onBack: () -> Unit, hidesInfoBeforeBack: Boolean): Boolean {
        when (action) {
            RemoteButtonAction.RIGHT -> zapManager.zap.value.next?.let { zapManager.zapChannel(it) }
            RemoteButtonAction.LEFT -> zapManager.zap.value.previous?.let { zapManager.zapChannel(it) }
            RemoteButtonAction.DOWN, RemoteButtonAction.UP, RemoteButtonAction.SELECT -> zapManager.showLiveInfo()
            RemoteButtonAction.PLAY_PAUSE -> playerManager.togglePlayback()
            RemoteButtonAction.MENU -> handleBack(onBack, hidesInfoBeforeBack)
        }
        return true
    }

    /**
     * With hidesInfoBeforeBack set and live info showing, back first hides the info for the
     * current session; a second back then reaches onBack.
     */
    fun handleBack(onBack: () -> Unit, hidesInfoBeforeBack: Boolean) {
        if (hidesInfoBeforeBack && shouldShowLiveInfo) {
            playerManager.hideLiveInfo(playerManager.playbackSession?.sessionID)
        } else {
            onBack()
        }
    }

    /**
     * A null category from the provider becomes an empty string.
     */
    fun categoryName(channel: Channel): String = liveMetadata.categoryName(channel, true) ?: ""

    fun channelNumber(channel: Channel): Int? = liveMetadata.channelNumber(channel)

    private fun refreshCurrentProgram() {
        epgJob?.cancel()
        val streamID = playerManager.selectedLive?.streamId
        // Without a selected stream the program is cleared rather than left showing the previous
        // channel's.
        if (streamID == null) {
            _state.update { it.copy(currentProgram = null) }
            return
        }

        epgJob = viewModelScope.launch {
            // Load failures other than cancellation become an empty list, so the state still
            // updates; cancellation is rethrown so a cancelled job ends without writing.
            val programs = runCatching { liveMetadata.currentAndNextPrograms(streamID) }.getOrElse {
                if (it is CancellationException) throw it
                emptyList()
            }
            // Drop the result if the channel changed while loading
            if (playerManager.selectedLive?.streamId != streamID) return@launch
            _state.update { it.copy(currentProgram = liveMetadata.currentProgram(programs)) }
        }
    }
}
