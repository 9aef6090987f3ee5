/*
 * Builds the settings screen's state by merging the auth, playlist and home flows into one
 * UiState, and separately exposes whether the paywall is showing. Both flows run only while
 * collected, with a five-second grace period. User actions go to the navigation coordinator,
 * paywall manager, playlist manager or auth manager. A flag keeps content refreshes from
 * overlapping, and logout navigates away only when it succeeds.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talvalor.opus.media.player.models.HomeCounts
import com.talvalor.opus.media.player.models.XtreamUserInfo
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.content.PlaylistManager
import com.talvalor.opus.media.player.stores.support.PaywallManager
import com.talvalor.opus.media.player.ui.navigation.FullScreenDestination
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import com.talvalor.opus.media.player.ui.navigation.SettingsRoute

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel @Inject constructor(
    private val coordinator: NavigationCoordinator,
    private val authManager: AuthManager,
    private val playlistManager: PlaylistManager,
    private val paywallManager: PaywallManager,
    homeManager: HomeManager,
) : ViewModel() {
    /**
     * The defaults (not pro, zero counts, no email or playlist) are what the screen sees before
     * the first combined emission.
     */
    data class UiState(
        val isPro: Boolean = false,
        val email: String? = null,
        val playlistName: String? = null,
        val counts: HomeCounts = HomeCounts(0, 0, 0),
        val xtreamUserInfo: XtreamUserInfo? = null,
    )

    /**
     * combine emits only after all three sources have emitted once. xtreamUserInfo is read as a
     * plain property, so a change to it shows up only when one of the three flows next emits.
     */
    val uiState: StateFlow<UiState> =
        combine(
            authManager.state,
            playlistManager.state,
            homeManager.state,
        ) { auth, playlist, home ->
            UiState(
                isPro = auth.account?.access?.isPremium == true,
                email = auth.account?.email,
                playlistName = playlist.selectedPlaylist?.name,
                counts = home.counts,
                xtreamUserInfo = playlistManager.xtreamUserInfo,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            UiState(),
        )

    /**
     * Reports false until the paywall state flow first emits.
     */
    val isPaywallPresented: StateFlow<Boolean> =
        paywallManager.state
            .map { it.isPresented }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                false,
            )

    // Prevents overlapping content refreshes.
    private var isUpdatingContents = false

    fun changePlaylist() {
        coordinator.goToLaunch(LaunchRoute.PLAYLIST_SELECTION)
    }

    fun showPaywall() {
        paywallManager.present(source = PaywallManager.Source.SETTINGS)
    }

    /**
     * The flag is set before launching, so repeat calls return early while a refresh is running.
     * finally clears it even if startLoginActions throws or the coroutine is cancelled.
     */
    fun updateContents() {
        if (isUpdatingContents) return
        isUpdatingContents = true
        viewModelScope.launch {
            try {
                playlistManager.startLoginActions(true)
            } finally {
                isUpdatingContents = false
            }
        }
    }

    fun openDetail(route: SettingsRoute) {
        coordinator.presentFullScreen(FullScreenDestination.SettingsDetail(route))
    }

    fun logout() {
        viewModelScope.launch {
            // When logout returns false, the user stays on settings.
            if (authManager.logout()) {
                coordinator.goToLaunch(LaunchRoute.QR_SYNC)
            }
        }
    }

    private companion object {
        /**
         * Upstream collection stops 5,000 ms after the last subscriber leaves and restarts on the
         * next collection.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
