package com.talvalor.opus.media.player.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.startPlayback
import com.talvalor.opus.media.player.stores.playback.trailerDeepLink
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * UI-layer facade over [PreviewManager] for the preview detail screen. Detail and
 * series state live on [previewManager], which this ViewModel exposes directly.
 *
 * Actions are launched guarded: failures are swallowed so they never kill the
 * viewModelScope, while cancellation still propagates.
 */
class PreviewDetailViewModel @Inject constructor(
    val previewManager: PreviewManager,
    val favoriteManager: FavoriteManager,
    val uiManager: UIManager,
    private val playerManager: PlayerManager,
    private val coordinator: NavigationCoordinator
) : ViewModel() {

    /**
     * These read through to the manager on every access and are never cached here.
     */
    val isSeries: Boolean get() = previewManager.isSeries
    val hasSeasons: Boolean get() = previewManager.hasSeasons
    val hasTrailerAction: Boolean get() = previewManager.hasTrailerAction
    val primaryActionTitle: String get() = previewManager.primaryActionTitle

    /** Resolved trailer deep link for the current detail, or null. */
    fun trailerLink(): String? = playerManager.trailerDeepLink(previewManager.previewObj)

    /** Guarded primary action, delegated to the preview manager. */
    fun playPrimaryAction() = launchGuarded { previewManager.playPrimaryAction() }

    /** Play a concrete series episode of the current detail. */
    fun playEpisode(episode: EpisodeData) = launchGuarded {
        // If no preview object is loaded, the episode is silently not played.
        previewManager.previewObj?.let {
            playerManager.startPlayback(episode, it)
        }
    }

    /** Toggle the favorite for the channel currently being detailed. */
    fun toggleFavorite() = launchGuarded {
        // With no detail channel, nothing is toggled.
        val channel = previewManager.state.value.detailChannel ?: return@launchGuarded
        favoriteManager.setFavorites(channel)
    }

    /** Open a related item's detail in place. */
    fun openRelated(channel: Channel) = launchGuarded { previewManager.openDetail(channel) }

    /** The Seasons panel toggle + season/episode selection are UI state driven by
     *  the screen and stored on the manager. */
    fun showSeasons(show: Boolean) { previewManager.setShowSeasons(show) }
    fun selectSeason(season: SeasonData) {
        // Matching by id skips reassigning an equal season, even from a different instance. A null
        // selection always takes the new season.
        if (previewManager.selectedSeason?.id != season.id) previewManager.setSelectedSeason(season)
    }
    fun selectEpisode(episode: EpisodeData) {
        // Same id rule as seasons: an equal episode is not reassigned, and a null selection always
        // is.
        if (previewManager.selectedEpisode?.id != episode.id) previewManager.setSelectedEpisode(episode)
    }

    /** Back through the detail's own chain: Seasons panel -> full-screen slot. */
    fun handleBack() {
        // The first back closes an open Seasons panel; only the next back dismisses the
        // full-screen slot.
        if (previewManager.state.value.showSeasons) previewManager.setShowSeasons(false)
        else coordinator.dismissFullScreen()
    }

    /** Launch in viewModelScope; cancellation is rethrown, any other failure is
     *  swallowed so it never kills the viewModelScope. */
    private fun launchGuarded(block: suspend () -> Unit) {
        // Every call starts its own coroutine with no deduplication, so repeated taps run the
        // action concurrently.
        viewModelScope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Silently ignored: no crash, no user-facing error.
            }
        }
    }
}
