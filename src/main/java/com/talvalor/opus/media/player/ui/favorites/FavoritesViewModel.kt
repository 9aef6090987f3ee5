/*
 * Turns the favorite manager's state into the favorites screen's sections and drives the screen's
 * focus and live preview. Each state change is rebuilt on the Default dispatcher into up to three
 * sections, in the order movies, series, live. The result is shared eagerly as a StateFlow that
 * starts empty. Focus and preview playback go through LivePreviewFocusing, which reads the current
 * sections through a lambda. A separate restoreFocusID flow holds the focus ID the UI should move
 * to: it is set after fullscreen or a live restore, and cleared when the UI consumes it or focus
 * moves elsewhere.
 */
package com.talvalor.opus.media.player.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.ui.browse.LiveHeroData
import com.talvalor.opus.media.player.ui.home.HomeSection
import com.talvalor.opus.media.player.ui.home.homeFocusID
import com.talvalor.opus.media.player.ui.home.homeItemProgress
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

class FavoritesViewModel @Inject constructor(
    favoriteManager: FavoriteManager,
    previewManager: PreviewManager,
    liveMetadata: LiveMetadataProvider,
    private val strings: AppStrings,
    val previewPlayerManager: PreviewPlayerManager,
    val playerManager: PlayerManager,
    val anchor: LivePreviewAnchor
) : ViewModel(), LiveHeroData by LiveMetadataHeroData(liveMetadata, false) {

    /**
     * These keys also serve as section keys inside homeFocusID, so renaming one changes every
     * focus ID built for that section.
     */
    private companion object {
        const val MOVIES_KEY = "favorite_movies"
        const val SERIES_KEY = "favorite_series"
        const val LIVES_KEY = "favorite_lives"
    }

    /**
     * The flow starts as an empty list, so sections.value stays empty until the first mapped state
     * arrives. distinctUntilChanged drops a rebuilt list that equals the previous one.
     */
    val sections: StateFlow<List<HomeSection>> = favoriteManager.state
        .map { state -> buildSections(state) }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The lambda reads sections.value each time it is called, so focusing sees the latest emitted
     * sections rather than a snapshot.
     */
    private val focusing = LivePreviewFocusing(
        scope = viewModelScope,
        slot = PreviewSlot.FAVORITE,
        previewPlayerManager = previewPlayerManager,
        previewManager = previewManager,
        liveFocusSections = { sections.value.map { it.key to it.items } }
    )

    /**
     * Null means there is no pending focus restore.
     */
    private val _restoreFocusID = MutableStateFlow<String?>(null)
    val restoreFocusID: StateFlow<String?> = _restoreFocusID.asStateFlow()

    fun onAppear() {
        // If no earlier preview could be reapplied, this falls back to focusing the first item.
        if (!focusing.reapplyFocusedPreview()) loadInitialPreview()
    }

    fun onDisappear() {
        focusing.cancel()
    }

    fun focusItem(item: HomeItemConvertible, sectionKey: String) {
        focusing.focusItem(item, sectionKey)
        val focusID = homeFocusID(sectionKey, item)
        // A pending restore is dropped only when focus lands on a different item. If the restore
        // target itself gains focus, the value stays until onRestoreConsumed clears it.
        if (_restoreFocusID.value != null && _restoreFocusID.value != focusID) {
            _restoreFocusID.value = null
        }
    }

    fun selectItem(item: HomeItemConvertible) {
        focusing.selectItem(item)
    }

    fun restoreLiveFocusIfNeeded(channelID: String?) {
        val target = focusing.restoreLiveFocusIfNeeded(channelID) ?: return
        _restoreFocusID.value = homeFocusID(target.sectionKey, target.item)
    }

    /**
     * With nothing focused, the first item of the first section becomes the target. For example,
     * movies [A, B] gives A's ID under favorite_movies. With no sections, the target is null.
     */
    fun restoreFocusAfterFullScreen() {
        val target = focusing.focused.value
        _restoreFocusID.value = if (target != null) {
            homeFocusID(target.sectionKey, target.item)
        } else {
            sections.value.firstOrNull()?.let { section ->
                section.items.firstOrNull()?.let { homeFocusID(section.key, it) }
            }
        }
    }

    fun progressFor(item: HomeItemConvertible, showProgress: Boolean): Double? {
        return homeItemProgress(playerManager, item, showProgress)
    }

    fun onRestoreConsumed(focusID: String) {
        // Clearing only on a matching ID keeps a late consume of an older target from wiping a
        // newer one.
        if (_restoreFocusID.value == focusID) _restoreFocusID.value = null
    }

    private fun loadInitialPreview() {
        // Each guard returns silently, so calling this before the first sections arrive previews
        // nothing.
        if (focusing.focused.value != null) return
        val section = sections.value.firstOrNull() ?: return
        val item = section.items.firstOrNull() ?: return
        focusing.focusItem(item, section.key)
    }

    override fun onCleared() {
        // Focusing work is also cancelled in onDisappear; this covers the ViewModel being
        // destroyed.
        focusing.cancel()
    }

    private fun buildSections(state: FavoriteManager.State): List<HomeSection> = listOfNotNull(
        section(key = MOVIES_KEY, titleRes = R.string.favorite_movies, items = state.movies),
        section(key = SERIES_KEY, titleRes = R.string.favorite_series, items = state.series),
        section(key = LIVES_KEY, titleRes = R.string.favorite_live_tvs, items = state.lives)
    )

    private fun section(key: String, titleRes: Int, items: List<HomeItemConvertible>): HomeSection? {
        // The first item for each render key is kept. For example, [a, a2, b] with a and a2
        // sharing a key gives [a, b]. An empty result drops the section from the list.
        val uniqueItems = items.distinctBy { it.homeItemRenderKey }
        if (uniqueItems.isEmpty()) return null
        return HomeSection(
            key,
            null,
            "★ ${strings.get(titleRes)}",
            false,
            uniqueItems
        )
    }
}
