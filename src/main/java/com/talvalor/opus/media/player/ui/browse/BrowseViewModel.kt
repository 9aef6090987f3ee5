/*
 * Backs a browse screen for one stream type (live, movies or series) by combining the category
 * manager's state, the favorites state and local UI flags into one UiState. bind fixes the type,
 * onAppear loads channels and starts a preview, focus events are debounced before switching
 * category or starting a preview, and scrolling near the end pages in more channels. Coroutines
 * capture loadGeneration when they start and compare it after suspending. Because onDisappear and
 * every category switch bump it, stale loads skip applying their results. When the type has
 * favorites, they appear as a synthetic category placed before the playlist categories.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.FavoriteItem
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.content.CategoryManager
import com.talvalor.opus.media.player.stores.content.FavoriteManager
import com.talvalor.opus.media.player.stores.content.LiveMetadataProvider
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewPlayerManager
import com.talvalor.opus.media.player.stores.playback.PreviewSlot
import com.talvalor.opus.media.player.stores.playback.ZapScope
import com.talvalor.opus.media.player.ui.shared.LiveMetadataHeroData
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The LiveHeroData members are supplied by a LiveMetadataHeroData built from liveMetadata, so this
 * class only exposes them.
 */
class BrowseViewModel @Inject constructor(
    private val categoryManager: CategoryManager,
    private val favoriteManager: FavoriteManager,
    private val previewPlayerManager: PreviewPlayerManager,
    private val previewManager: PreviewManager,
    private val playerManager: PlayerManager,
    liveMetadata: LiveMetadataProvider,
    private val strings: AppStrings,
) : ViewModel(), LiveHeroData by LiveMetadataHeroData(liveMetadata, true) {
    companion object {
        /**
         * The favorites category ID is this prefix followed by type.apiKey, so each stream type
         * gets its own ID. isFavoritesCategory matches on the prefix alone, whatever the type.
         */
        const val FAVORITES_ID_PREFIX = "opus-favorites-"

        /**
         * Focus must rest on a category or channel for this long before a category load or preview
         * starts, so scrolling past items triggers nothing.
         */
        private const val FOCUS_DEBOUNCE_MS = 1_000L
        /**
         * The empty state appears only after channels stay empty this long after a load, which
         * avoids a flash of it between loads.
         */
        private const val EMPTY_STATE_DELAY_MS = 700L
        /**
         * Paging starts once an appeared index is within this many items of the end. For example,
         * with 50 channels, index 40 or higher triggers it.
         */
        const val LOAD_MORE_THRESHOLD = 10
        /**
         * Keeps the combined upstream alive for five seconds after the last collector leaves, so
         * brief resubscriptions do not restart it.
         */
        private const val STOP_TIMEOUT_MS = 5_000L

        fun isFavoritesCategory(category: Category): Boolean =
            category.id.startsWith(FAVORITES_ID_PREFIX)
    }

    /**
     * UI-only state held locally and merged into UiState on every emission of the flags flow.
     */
    data class UiFlags(
        val isLoadingChannels: Boolean = false,
        val isLoadingMoreChannels: Boolean = false,
        val showsEmptyState: Boolean = false,
        val focusedCategoryID: String? = null,
        val isContentGridFocused: Boolean = false,
        val focusRestoreChannelID: String? = null,
        val isFavoritesCategorySelected: Boolean = false,
    )

    data class UiState(
        val type: StreamType = StreamType.LIVE,
        val categories: List<Category> = emptyList(),
        val selectedCategory: Category? = null,
        val channels: List<Channel> = emptyList(),
        val flags: UiFlags = UiFlags(),
    ) {
        val selectedCategoryID: String? get() = selectedCategory?.id
        val categoryTitle: String? get() = selectedCategory?.categoryName
        /**
         * True when no category holds focus or the focused one is already selected, so the grid
         * cannot take focus while a different, not yet loaded category is highlighted.
         */
        val canFocusContentGrid: Boolean
            get() = flags.focusedCategoryID == null || flags.focusedCategoryID == selectedCategoryID
    }

    /**
     * Set only by the first bind call. Every branch on type in this class reads it, so bind must
     * run before onAppear, or LIVE is used.
     */
    var type: StreamType = StreamType.LIVE
        private set

    private var isBound = false

    private val flags = MutableStateFlow(UiFlags())
    /**
     * The favorites state value is ignored and only triggers a rebuild, because buildState reads
     * the favorite lists straight from favoriteManager.
     */
    val state: StateFlow<UiState> = combine(
        categoryManager.state,
        favoriteManager.state,
        flags,
    ) { categoryState, _, currentFlags ->
        buildState(categoryState, currentFlags)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), UiState())

    private var initialLoadJob: Job? = null
    private var categoryDebounceJob: Job? = null
    private var categoryLoadJob: Job? = null
    private var previewDebounceJob: Job? = null
    private var emptyStateDelayJob: Job? = null
    private var loadMoreJob: Job? = null

    // Bumped whenever pending loads must no longer apply their results.
    private var loadGeneration = 0

    /**
     * Only the first call has effect, and later calls with another type are ignored. The favorites
     * category starts selected when this type already has favorites.
     */
    fun bind(type: StreamType) {
        if (isBound) return
        isBound = true
        this.type = type
        flags.update { it.copy(isFavoritesCategorySelected = favoriteChannels().isNotEmpty()) }
    }

    /**
     * True between onAppear and onDisappear; delayed and loading coroutines check it before
     * touching flags.
     */
    private var isActive = false
    private var lastFocusedChannelID: String? = null

    /**
     * Identity-keyed memo caches: each is rebuilt only when its source is a different instance
     * (!==), so a new but equal list still triggers a rebuild.
     */
    private var favoriteSource: List<FavoriteItem>? = null
    private var favoriteChannelsCache: List<Channel> = emptyList()
    private var favoritesCategorySource: List<Channel>? = null
    private var favoritesCategoryCache: Category? = null
    private var categoryListSource: Pair<Category?, List<Category>>? = null
    private var categoryListCache: List<Category> = emptyList()

    /**
     * If all favorites were removed while the screen was hidden, the favorites selection is
     * dropped first, so currentChannels falls back to the playlist.
     */
    fun onAppear() {
        isActive = true
        if (flags.value.isFavoritesCategorySelected && favoriteChannels().isEmpty()) {
            flags.update { it.copy(isFavoritesCategorySelected = false) }
        }
        // Channels that are already loaded are reused, and only the preview is restarted.
        if (currentChannels().isNotEmpty()) {
            loadInitialPreview()
            return
        }
        // Captured before launching, so a disappear or category switch during the fetch stops this
        // job from clearing the loading flag or starting a preview.
        val expectedGeneration = loadGeneration
        initialLoadJob = viewModelScope.launch {
            beginChannelLoading()
            loadChannelsSafely()
            if (isActive && expectedGeneration == loadGeneration) {
                finishChannelLoading(expectedGeneration)
                loadInitialPreview()
            }
        }
    }

    /**
     * The generation is bumped so that running coroutines treat their results as stale. The
     * loadMore finally block then skips its reset, which is why every job reference is cleared
     * here explicitly.
     */
    fun onDisappear() {
        isActive = false
        loadGeneration += 1
        listOf(
            initialLoadJob,
            categoryDebounceJob,
            categoryLoadJob,
            previewDebounceJob,
            emptyStateDelayJob,
            loadMoreJob,
        ).forEach { it?.cancel() }
        initialLoadJob = null
        categoryDebounceJob = null
        categoryLoadJob = null
        previewDebounceJob = null
        emptyStateDelayJob = null
        loadMoreJob = null
        flags.update {
            it.copy(
                isLoadingChannels = false,
                isLoadingMoreChannels = false,
                showsEmptyState = false,
            )
        }
    }

    fun onCategoryFocusChanged(categoryID: String?) {
        // Focusing a category takes focus away from the grid. A null ID leaves the grid focus flag
        // as it was.
        flags.update {
            it.copy(
                focusedCategoryID = categoryID,
                isContentGridFocused = if (categoryID != null) false else it.isContentGridFocused,
            )
        }
    }

    fun onCategoryFocused(category: Category) {
        // Cancelling first means only the last category the focus rests on loads. Refocusing the
        // selected category just cancels a pending switch.
        categoryDebounceJob?.cancel()
        if (category.id == state.value.selectedCategoryID) return

        categoryDebounceJob = viewModelScope.launch {
            delay(FOCUS_DEBOUNCE_MS)
            startCategoryLoad(category)
        }
    }

    fun onChannelFocused(channel: Channel) {
        lastFocusedChannelID = channel.id
        // A pending focus restore target is cleared once that channel actually receives focus. A
        // restore target for a different channel is kept.
        flags.update {
            it.copy(
                isContentGridFocused = true,
                focusRestoreChannelID = it.focusRestoreChannelID.takeIf { id -> id != channel.id },
            )
        }
        if (previewPlayerManager.liveFocusRestoreID == channel.id) {
            previewPlayerManager.clearLiveFocusRestoreID()
        }

        previewDebounceJob?.cancel()
        previewDebounceJob = viewModelScope.launch {
            delay(FOCUS_DEBOUNCE_MS)
            loadPreview(channel)
        }
    }

    /**
     * Live channels promote the running preview to playback, scoped to favorites or the category.
     * Other types open a detail view, and any failure other than cancellation is swallowed.
     */
    fun onChannelSelected(channel: Channel) {
        if (type == StreamType.LIVE) {
            previewPlayerManager.promoteLivePreview(channel, PreviewSlot.LIVE, liveZapScope())
            return
        }

        viewModelScope.launch {
            runCatching { previewManager.openDetail(channel) }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    fun onChannelAppeared(index: Int) {
        // At most one paging job runs at a time.
        if (loadMoreJob != null || !shouldLoadMore(index)) return
        val expectedGeneration = loadGeneration
        loadMoreJob = viewModelScope.launch {
            flags.update { it.copy(isLoadingMoreChannels = true) }
            try {
                runCatching { categoryManager.loadMoreChannels(type) }
                    .onFailure { if (it is CancellationException) throw it }
            } finally {
                // A stale job leaves the flags and job slot alone, because whoever bumped the
                // generation has already reset them.
                if (expectedGeneration == loadGeneration) {
                    flags.update { it.copy(isLoadingMoreChannels = false) }
                    loadMoreJob = null
                }
            }
        }
    }

    /**
     * Acts only while visible with favorites selected, and only once the last favorite is gone. It
     * then falls back to the playlist's selected category, or shows the empty state if there is
     * none.
     */
    fun onFavoritesChanged() {
        if (!isActive || !flags.value.isFavoritesCategorySelected) return
        if (favoriteChannels().isNotEmpty()) return

        flags.update { it.copy(isFavoritesCategorySelected = false) }
        val selected = playlistSelectedCategory()
        if (selected == null) {
            flags.update { it.copy(showsEmptyState = true) }
        } else {
            startCategoryLoad(selected)
        }
    }

    fun restoreFocusAfterFullScreen() {
        val channelID = lastFocusedChannelID ?: return
        // Restores focus only if the last focused channel is still in the current list.
        if (currentChannels().none { it.id == channelID }) return
        flags.update {
            it.copy(
                focusedCategoryID = state.value.selectedCategoryID,
                isContentGridFocused = true,
                focusRestoreChannelID = channelID,
            )
        }
    }

    fun restoreLiveFocusIfNeeded(channelID: String?) {
        if (type != StreamType.LIVE || channelID == null) return
        val channels = currentChannels()
        // Candidates are tried in order: the requested ID, then the last focused channel, then the
        // first channel. The first one present in the list wins, so if the requested channel is
        // gone but the last focused one remains, the last focused one is used.
        val viewedChannelID = listOfNotNull(
            channelID,
            lastFocusedChannelID,
            channels.firstOrNull()?.id,
        ).firstOrNull { candidate -> channels.any { it.id == candidate } }
        // No candidate matched, which happens only when the list is empty, so the pending restore
        // is cleared instead.
        if (viewedChannelID == null) {
            previewPlayerManager.clearLiveFocusRestoreID()
            return
        }
        flags.update {
            it.copy(
                focusedCategoryID = state.value.selectedCategoryID,
                isContentGridFocused = true,
                focusRestoreChannelID = viewedChannelID,
            )
        }
    }

    fun continueWatchingProgress(channel: Channel): Double? =
        playerManager.continueWatchingProgress(channel.streamUrl, channel.streamId, type.previewStreamType)

    private fun startCategoryLoad(category: Category) {
        categoryLoadJob?.cancel()
        // Any earlier category load is cancelled. The job clears its own reference only when it
        // completes normally.
        categoryLoadJob = viewModelScope.launch {
            selectCategory(category)
            categoryLoadJob = null
        }
    }

    private suspend fun selectCategory(category: Category) {
        if (!isActive) return
        // The generation is bumped before anything suspends, so every load started earlier becomes
        // stale.
        loadGeneration += 1
        val expectedGeneration = loadGeneration
        loadMoreJob?.cancel()
        loadMoreJob = null
        flags.update { it.copy(isLoadingMoreChannels = false) }

        // Favorite channels are already in memory, so selecting them needs no fetch, only a flag
        // change and a preview.
        if (category.id == favoritesCategoryID()) {
            flags.update {
                it.copy(
                    isLoadingChannels = false,
                    showsEmptyState = false,
                    isFavoritesCategorySelected = true,
                )
            }
            loadInitialPreview()
            return
        }

        flags.update { it.copy(isFavoritesCategorySelected = false) }
        beginChannelLoading()
        // The selection is recorded before fetching, so the fetch returns channels for the new
        // category.
        categoryManager.setSelectedCategory(category.id, type)
        loadChannelsSafely()
        if (isActive && expectedGeneration == loadGeneration) {
            finishChannelLoading(expectedGeneration)
            loadInitialPreview()
        }
    }

    private suspend fun loadChannelsSafely() {
        // A thrown error and a false result are both treated as not loaded, while cancellation
        // still propagates.
        val loaded = runCatching { categoryManager.getChannelsByType(type) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(false)

        // The spinner is cleared here only when there is nothing to show. Otherwise
        // finishChannelLoading clears it after the generation check.
        if (!loaded && currentChannels().isEmpty()) {
            flags.update { it.copy(isLoadingChannels = false) }
        }
    }

    private fun beginChannelLoading() {
        emptyStateDelayJob?.cancel()
        flags.update { it.copy(isLoadingChannels = true, showsEmptyState = false) }
    }

    private fun finishChannelLoading(expectedGeneration: Int) {
        flags.update { it.copy(isLoadingChannels = false) }
        if (currentChannels().isNotEmpty()) return
        emptyStateDelayJob?.cancel()
        // The conditions are checked again when the delay ends, because a new load or fresh
        // channels may have arrived in the meantime.
        emptyStateDelayJob = viewModelScope.launch {
            delay(EMPTY_STATE_DELAY_MS)
            if (isActive && expectedGeneration == loadGeneration && !flags.value.isLoadingChannels && currentChannels().isEmpty()) {
                flags.update { it.copy(showsEmptyState = true) }
            }
        }
    }

    private fun shouldLoadMore(index: Int): Boolean {
        // Favorites are never paged.
        if (flags.value.isFavoritesCategorySelected) return false
        return categoryManager.hasMoreChannels(type) &&
            !categoryManager.isLoadingMore(type) &&
            index >= currentChannels().size - LOAD_MORE_THRESHOLD
    }

    private fun loadInitialPreview() {
        val channels = currentChannels()
        // The last focused channel is preferred when it is still listed, then the first channel.
        // An empty list starts no preview.
        val preview = lastFocusedChannelID
            ?.let { channelID -> channels.firstOrNull { it.id == channelID } }
            ?: channels.firstOrNull()
        preview?.let(::loadPreview)
    }

    private fun loadPreview(channel: Channel) {
        // The preview copy carries the stream type that the preview player expects for this
        // screen's type.
        val previewChannel = channel.copy(streamType = type.previewStreamType)
        if (type == StreamType.LIVE) {
            // In live mode, channels marked with the movie preview type or the series raw value
            // get no live preview.
            if (channel.streamType == StreamType.VOD.previewStreamType ||
                channel.streamType == StreamType.SERIES.rawValue
            ) return
            previewPlayerManager.startLivePreview(previewChannel, PreviewSlot.LIVE, liveZapScope())
        } else {
            previewPlayerManager.getPreview(previewChannel, previewSlot)
        }
    }

    val previewSlot: PreviewSlot get() = when (type) {
        StreamType.LIVE -> PreviewSlot.LIVE
        StreamType.VOD -> PreviewSlot.MOVIES
        StreamType.SERIES -> PreviewSlot.SERIES
    }

    private fun liveZapScope(): ZapScope =
        if (flags.value.isFavoritesCategorySelected) ZapScope.FAVORITES else ZapScope.CATEGORY

    private fun buildState(
        categories: CategoryManager.State,
        currentFlags: UiFlags,
    ): UiState {
        val favorites = favoriteChannels()
        val favoritesCategory = cachedFavoritesCategory(favorites)
        val playlistCategories = when (type) {
            StreamType.LIVE -> categories.lives
            StreamType.VOD -> categories.vod
            StreamType.SERIES -> categories.series
        }
        // The favorites flag is honoured only while a favorites category exists (favorites are not
        // empty), so a stale flag falls back to the playlist selection and channels.
        val favoritesSelected = currentFlags.isFavoritesCategorySelected && favoritesCategory != null
        val selectedCategory = if (favoritesSelected) favoritesCategory else playlistSelectedCategory(categories)
        val channels = if (favoritesSelected) favorites else typedChannels(categories)
        return UiState(
            type = type,
            categories = cachedCategoryList(favoritesCategory, playlistCategories),
            selectedCategory = selectedCategory,
            channels = channels,
            flags = currentFlags,
        )
    }

    /**
     * Repeats buildState's choice but reads the managers' current values, so it does not depend on
     * state having a collector.
     */
    private fun currentChannels(): List<Channel> =
        if (flags.value.isFavoritesCategorySelected && favoriteChannels().isNotEmpty()) {
            favoriteChannels()
        } else {
            typedChannels(categoryManager.state.value)
        }

    private fun typedChannels(categories: CategoryManager.State): List<Channel> = when (type) {
        StreamType.LIVE -> categories.liveChannels
        StreamType.VOD -> categories.vodChannels
        StreamType.SERIES -> categories.seriesChannels
    }

    private fun playlistSelectedCategory(
        categories: CategoryManager.State = categoryManager.state.value,
    ): Category? = when (type) {
        StreamType.LIVE -> categories.selectedLiveCategory
        StreamType.VOD -> categories.selectedMovieCategory
        StreamType.SERIES -> categories.selectedSeriesCategory
    }

    private fun favoriteChannels(): List<Channel> {
        val source = when (type) {
            StreamType.LIVE -> favoriteManager.lives
            StreamType.VOD -> favoriteManager.movies
            StreamType.SERIES -> favoriteManager.series
        }
        // Channels are mapped again only when the manager returns a different list instance.
        if (source !== favoriteSource) {
            favoriteSource = source
            favoriteChannelsCache = source.map(FavoriteItem::toChannel)
        }
        return favoriteChannelsCache
    }

    private fun cachedFavoritesCategory(channels: List<Channel>): Category? {
        if (channels !== favoritesCategorySource) {
            favoritesCategorySource = channels
            favoritesCategoryCache = favoritesCategory(channels)
        }
        return favoritesCategoryCache
    }

    private fun cachedCategoryList(
        favoritesCategory: Category?,
        playlistCategories: List<Category>,
    ): List<Category> {
        val source = categoryListSource
        // Rebuilt when either input instance changes, with the favorites category placed first
        // when present.
        if (source == null || source.first !== favoritesCategory || source.second !== playlistCategories) {
            categoryListSource = favoritesCategory to playlistCategories
            categoryListCache = listOfNotNull(favoritesCategory) + playlistCategories
        }
        return categoryListCache
    }

    private fun favoritesCategoryID(): String = "$FAVORITES_ID_PREFIX${type.apiKey}"

    /**
     * Returns null for no favorites, so no favorites entry appears in the category list. The name
     * comes from the favorites string resource, and the count is channels.size.
     */
    private fun favoritesCategory(channels: List<Channel>): Category? {
        if (channels.isEmpty()) return null
        return Category(
            favoritesCategoryID(),
            favoritesCategoryID(),
            strings.get(R.string.favorites),
            channels.size,
            true,
            -1,
            channels,
        )
    }
}
