/*
 * Exposes auth and playlist state to the player settings screen and turns each user choice into an
 * asynchronous edit launched in viewModelScope. Buffer choices edit the selected playlist through
 * PlaylistManager. Subtitle and audio choices go through AuthManager with a lambda that copies the
 * given options with one field changed.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talvalor.opus.media.player.models.LanguageOption
import com.talvalor.opus.media.player.models.SubtitleSize
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlayerSettingsViewModel @Inject constructor(
    private val authManager: AuthManager,
    private val playlistManager: PlaylistManager,
) : ViewModel() {

    val authState: StateFlow<AuthManager.State> = authManager.state
    val playlistState: StateFlow<PlaylistManager.State> = playlistManager.state

    fun selectBuffer(option: BufferOption) {
        // With no playlist selected, the choice is dropped. The ID is read before launching, so
        // the edit targets the playlist selected at call time.
        val playlistId = playlistManager.selectedPlaylist?.playlistId ?: return
        viewModelScope.launch {
            playlistManager.editPlaylist(playlistId = playlistId, buffer = option.apiValue)
        }
    }

    fun toggleSubtitlesEnabled(currentlyEnabled: Boolean) {
        viewModelScope.launch {
            // The new value is the inverse of the caller's flag, so stale input repeats the old
            // value.
            authManager.editSubtitleOptions { it.copy(showOnStart = !currentlyEnabled) }
        }
    }

    fun selectSubtitleSize(size: SubtitleSize) {
        viewModelScope.launch {
            authManager.editSubtitleOptions { it.copy(size = size.key) }
        }
    }

    fun selectSubtitleLanguage(language: LanguageOption) {
        viewModelScope.launch {
            authManager.editSubtitleOptions { it.copy(defaultLanguage = language) }
        }
    }

    fun selectAudioLanguage(language: LanguageOption) {
        viewModelScope.launch {
            authManager.editAudioOptions { it.copy(defaultLanguage = language) }
        }
    }
}
