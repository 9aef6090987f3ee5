/*
 * Drives the playlist screen: it opens playlists behind a legal check and an optional password
 * prompt, refreshes the account's playlists, logs out and handles back presses. Opening, verifying
 * and refreshing all go through startOperation, which keeps one job in loadingJob and mirrors it
 * in State.isLoading. A Locked open result stores the playlist in State to show the prompt. The UI
 * then feeds setPassword and calls verifyPasswordAndOpen, which re-runs the open with
 * VERIFIED_PASSWORD authorization.
 */
package com.talvalor.opus.media.player.ui.playlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.content.PlaylistOpenAuthorization
import com.talvalor.opus.media.player.stores.content.PlaylistOpenResult
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlaylistsViewModel @Inject constructor(
    val playlistManager: PlaylistManager,
    private val authManager: AuthManager,
    private val uiManager: UIManager,
    private val coordinator: NavigationCoordinator,
    private val strings: AppStrings,
) : ViewModel() {

    /**
     * UI state: pendingLockedPlaylist non-null means the password prompt is showing, and password
     * holds the text typed into it.
     */
    data class State(
        val pendingLockedPlaylist: Playlist? = null,
        val password: String = "",
        val lastFocusedPlaylistId: String? = null,
        val isLoading: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * The running operation; null when none has started or after cancelLoading.
     */
    private var loadingJob: Job? = null

    fun setLastFocusedPlaylistId(id: String) = _state.update { it.copy(lastFocusedPlaylistId = id) }

    fun setPassword(value: String) = _state.update { it.copy(password = value) }

    fun clearPasswordPrompt() = _state.update { it.copy(pendingLockedPlaylist = null, password = "") }

    fun openPlaylist(playlist: Playlist) {
        val account = authManager.account
        // A null account and a false legal flag both lead to the legal screen.
        if (account?.legal != true) {
            coordinator.pushLaunch(LaunchRoute.LEGAL)
            return
        }
        startOperation { performPlaylistOpen(playlist, authorization = PlaylistOpenAuthorization.NONE) }
    }

    fun verifyPasswordAndOpen() {
        // Does nothing when no prompt is pending.
        val playlist = _state.value.pendingLockedPlaylist ?: return
        val submitted = _state.value.password
        // Closes the prompt and drops the typed text before verifying. A wrong password restores
        // the same playlist with an empty field, so the prompt reappears.
        clearPasswordPrompt()
        startOperation {
            uiManager.setLoading(true)
            val verified = playlistManager.verifyPassword(playlist, submitted)
            if (!verified) {
                uiManager.setLoading(false)
                uiManager.showPopup(strings[R.string.incorrect_playlist_password], PopupType.INFO)
                _state.update { it.copy(pendingLockedPlaylist = playlist, password = "") }
                return@startOperation
            }
            uiManager.setLoading(false)
            performPlaylistOpen(
                playlist = playlist,
                authorization = PlaylistOpenAuthorization.VERIFIED_PASSWORD,
            )
        }
    }

    fun refreshPlaylists() {
        startOperation {
            uiManager.setLoading(true)
            try {
                // Playlists are reloaded only when the account refresh reports success. The
                // finally block hides the loader on failure or cancellation too.
                if (authManager.refreshAccount()) {
                    playlistManager.loadPlaylistsFromAccount()
                }
            } finally {
                uiManager.setLoading(false)
            }
        }
    }

    fun logout() {
        clearPasswordPrompt()
        cancelLoading()
        // Launched outside startOperation, so a later operation cannot cancel the logout.
        // Navigation to QR sync happens only if logout returns true.
        viewModelScope.launch {
            val loggedOut = authManager.logout()
            if (loggedOut) {
                coordinator.goToLaunch(LaunchRoute.QR_SYNC)
            }
        }
    }

    // Back handling: dismiss the password prompt first, then abort any running work,
    // otherwise navigate back.
    fun handleExit() {
        // The loading branch checks three sources: manager login actions, this model's job and the
        // global loader. With no playlists loaded, back is ignored.
        val current = _state.value
        when {
            current.pendingLockedPlaylist != null -> clearPasswordPrompt()
            playlistManager.isLoginActionActive ||
                current.isLoading ||
                uiManager.loading.value.visible -> cancelLoading()
            playlistManager.playlists.isEmpty() -> Unit
            coordinator.launchPath.isNotEmpty() -> coordinator.popLaunch()
            coordinator.selectedTab == AppTab.SETTINGS -> coordinator.goToMain()
            else -> coordinator.resetToBootstrap()
        }
    }

    private suspend fun performPlaylistOpen(
        playlist: Playlist,
        authorization: PlaylistOpenAuthorization,
    ) {
        // The playlist is selected first because the open actions receive only the authorization.
        playlistManager.setSelectedPlaylist(playlist)
        when (val result = playlistManager.startPlaylistOpenActions(authorization = authorization)) {
            PlaylistOpenResult.Opened -> {
                uiManager.showHoldNotificationIfNeeded()
                coordinator.goToMain()
            }
            is PlaylistOpenResult.Locked -> {
                // The playlist reported by the result is kept, and the prompt opens with an empty
                // field.
                _state.update { it.copy(pendingLockedPlaylist = result.playlist, password = "") }
            }
            // State is left unchanged here; isLoading is cleared by startOperation's finally
            // block.
            PlaylistOpenResult.Failed -> Unit
        }
    }

    /**
     * Stops all loading at once: this model's job, the manager's login actions and the global
     * loader. isLoading is cleared directly, so it is false even before the cancelled job
     * finishes.
     */
    private fun cancelLoading() {
        loadingJob?.cancel()
        loadingJob = null
        _state.update { it.copy(isLoading = false) }
        playlistManager.cancelLoginActions()
        uiManager.setLoading(false)
    }

    // Runs one operation at a time; a new one cancels the previous job.
    private fun startOperation(block: suspend () -> Unit) {
        // The previous job is only cancelled here; isLoading is set true before the new job
        // starts, so the UI never sees a gap.
        loadingJob?.cancel()
        _state.update { it.copy(isLoading = true) }
        loadingJob = viewModelScope.launch {
            try {
                block()
            } finally {
                // This runs on success, failure or cancellation, so isLoading does not stay true
                // after the job ends; a newer operation still running keeps its own isLoading.
                if (loadingJob?.isActive != true || loadingJob === coroutineContext[Job]) {
                    _state.update { it.copy(isLoading = false) }
                }
            }
        }
    }
}
