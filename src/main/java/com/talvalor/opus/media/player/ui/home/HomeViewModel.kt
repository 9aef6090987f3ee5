/*
 * Turns the HomeManager state into the home screen's sections and drives the shared preview focus
 * over them. loadedSections rebuilds the section list on the Default dispatcher each time a loaded
 * state arrives and stays null until then, while sections flattens that null to an empty list.
 * LivePreviewFocusing reads the current sections, and appear, focus, select and restore calls are
 * forwarded to it. restoreFocusID holds a pending focus target until focus moves elsewhere or the
 * UI reports it consumed. homeItemProgress picks a progress fraction for each item.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.stores.content.HomeManager
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.ContinueWatchingMatcher
import com.talvalor.opus.media.player.ui.browse.LiveHeroData
import com.talvalor.opus.media.player.ui.player.live.LivePreviewAnchor
import com.talvalor.opus.media.player.ui.shared.LiveMetadataHeroData
import com.talvalor.opus.media.player.ui.shared.LivePreviewFocusing
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Home screen state: section list built locally from [HomeManager]. */
class HomeViewModel @Inject constructor(
    private val homeManager: HomeManager,
    private val previewManager: PreviewManager,
    liveMetadata: LiveMetadataProvider,
    val previewPlayerManager: PreviewPlayerManager,
    val playerManager: PlayerManager,
    val anchor: LivePreviewAnchor,
) : ViewModel(), LiveHeroData by LiveMetadataHeroData(liveMetadata, false) {

    /** null = not loaded yet. */
    val loadedSections: StateFlow<List<HomeSection>?> =
        homeManager.state
            .map { if (it.isLoaded) buildSections(it) else null }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Empty until loaded.
    val sections: StateFlow<List<HomeSection>> =
        loadedSections.map { it ?: emptyList() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The lambda reads sections.value when it is called, so focusing gets the section list as
     * built at that moment, as key-to-items pairs, and not a copy taken at construction.
     */
    private val focusing: LivePreviewFocusing =
        LivePreviewFocusing(viewModelScope, PreviewSlot.HOME, previewPlayerManager, previewManager) {
            sections.value.map { it.key to it.items }
        }

    /**
     * Set by restoreLiveFocusIfNeeded, and cleared either by focusItem on a different item or by
     * onRestoreConsumed with the matching id.
     */
    private val _restoreFocusID = MutableStateFlow<String?>(null)
    val restoreFocusID: StateFlow<String?> = _restoreFocusID.asStateFlow()

    fun onAppear() {
        // When the helper can reapply an earlier focused preview it returns true and nothing else
        // happens; otherwise the first item of the first section is focused.
        if (!focusing.reapplyFocusedPreview()) loadInitialPreview()
    }

    /**
     * Stops the focusing work while the screen is hidden; onCleared does the same when the view
     * model goes away.
     */
    fun onDisappear() { focusing.cancel() }

    fun focusItem(item: HomeItemConvertible, sectionKey: String) {
        focusing.focusItem(item, sectionKey)
        // A pending restore is cleared only when another item takes focus. For example, with
        // "live_tv_7" pending, focusing "movies_3" clears it, while focusing "live_tv_7" itself
        // keeps it until onRestoreConsumed.
        val focusID = homeFocusID(sectionKey, item)
        if (_restoreFocusID.value != null && _restoreFocusID.value != focusID) {
            _restoreFocusID.value = null
        }
    }

    fun selectItem(item: HomeItemConvertible) { focusing.selectItem(item) }

    fun restoreLiveFocusIfNeeded(channelID: String?) {
        // A null result means there is nothing to restore, so any pending id is left unchanged.
        val target = focusing.restoreLiveFocusIfNeeded(channelID) ?: return
        _restoreFocusID.value = homeFocusID(target.sectionKey, target.item)
    }

    fun onRestoreConsumed(focusID: String) {
        // The id must match, so a late report for an older target cannot clear a newer one.
        if (_restoreFocusID.value == focusID) _restoreFocusID.value = null
    }

    private fun loadInitialPreview() {
        // Never overrides an existing focus, and does nothing while the sections are still empty.
        if (focusing.focused.value != null) return
        val firstSection = sections.value.firstOrNull() ?: return
        val firstItem = firstSection.items.firstOrNull() ?: return
        focusing.focusItem(firstItem, firstSection.key)
    }

    /** Display progress fraction for the item; null otherwise. */
    fun progressFor(item: HomeItemConvertible, showProgress: Boolean): Double? =
        homeItemProgress(playerManager, item, showProgress)

    override fun onCleared() { focusing.cancel() }

    companion object {
        /** Public UI title-resource id for a section key. */
        fun titleFor(key: String): Int? = sectionTitleRes(key)
        /**
         * The continue-watching section's key; only that section shows progress.
         */
        private const val CONTINUE_WATCHING = "continue_watching"

        /**
         * Builds the visible, non-empty sections in home order, with items
         * deduplicated by their render key.
         */
        internal fun buildSections(state: HomeManager.State): List<HomeSection> =
            state.homeOrder.mapNotNull { config ->
                if (!config.visible) return@mapNotNull null
                // distinctBy keeps the first item for each render key and drops later duplicates
                // in the same section.
                val items = sectionItems(state, config.key)
                    .distinctBy(HomeItemConvertible::homeItemRenderKey)
                // Sections left empty are skipped, so every returned section has at least one
                // item.
                if (items.isEmpty()) return@mapNotNull null
                HomeSection(
                    key = config.key,
                    titleRes = sectionTitleRes(config.key),
                    // Every key that has items also has a titleRes, so the key is only a fallback.
                    title = config.key,
                    showProgress = config.key == CONTINUE_WATCHING,
                    items = items,
                )
            }

        private fun sectionItems(state: HomeManager.State, key: String): List<HomeItemConvertible> =
            when (key) {
                // Keys not listed here give an empty list, so buildSections drops those sections.
                CONTINUE_WATCHING -> state.continueWatchings
                "recently_added_lives" -> state.latestLives
                "movies" -> state.vod?.channels ?: emptyList()
                "series" -> state.series?.channels ?: emptyList()
                "live_tv" -> state.lives?.channels ?: emptyList()
                "recently_added_movies" -> state.latestMovies
                "recently_added_series" -> state.latestSeries
                "populars" -> state.populars
                "recently_watched_lives" -> state.recentlyWatching
                else -> emptyList()
            }

        // Public UI section title, derived from the key.
        private fun sectionTitleRes(key: String): Int? = when (key) {
            // Uses the same keys as sectionItems; any other key gives null.
            CONTINUE_WATCHING -> R.string.continue_watching
            "recently_added_lives" -> R.string.recently_added_lives
            "movies" -> R.string.movies
            "series" -> R.string.series
            "live_tv" -> R.string.live_tv
            "recently_added_movies" -> R.string.recently_added_movies
            "recently_added_series" -> R.string.recently_added_series
            "populars" -> R.string.populars
            "recently_watched_lives" -> R.string.recently_watched_lives
            else -> null
        }
    }
}

/**
 * For example, section "movies" with render key "42" gives "movies_42", so the same item appearing
 * in two sections gets two distinct ids.
 */
fun homeFocusID(sectionKey: String, item: HomeItemConvertible): String =
    "${sectionKey}_${item.homeItemRenderKey}"

fun homeItemProgress(
    playerManager: PlayerManager,
    item: HomeItemConvertible,
    showProgress: Boolean,
): Double? {
    // Live items never show progress, whatever showProgress says.
    if (ContinueWatchingMatcher.normalizedStreamType(item.homeItemStreamType) == StreamType.LIVE.rawValue) return null
    val exactProgress = item.homeItemPosition
    // The item's own position is used only when the section shows progress and the value is above
    // zero; a value such as 1.3 is clamped to 1.0.
    if (showProgress && exactProgress != null && exactProgress > 0.0) {
        return exactProgress.coerceIn(0.0, 1.0)
    }
    // Otherwise the stored progress from the player, looked up by URL, id and type, is used. This
    // also applies when showProgress is false.
    return playerManager.continueWatchingProgress(
        streamURL = item.homeItemStreamURL,
        streamId = item.homeItemStreamId,
        streamType = item.homeItemStreamType,
    )
}
