/*
 * Holds the browsing state for live, movie and series categories in one immutable State, published
 * through a StateFlow, and fetches pages of channels for the selected category from ContentApi.
 * Callers pass category lists to setCategories, then pick a category per type.
 * setSelectedCategory(type) copies that type's selection and its channels into the shared
 * selectedCategory and channels fields. getChannelsByType loads page 1 and records pagination per
 * type, and loadMoreChannels requests the following page and appends it. Pagination and in-flight
 * markers are kept in mutable collections outside the flow, and both fetches discard their results
 * if the selected category changed while they waited.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.PullPagination
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.services.api.ContentApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class CategoryManager @Inject constructor(
    private val api: ContentApi,
) {
    /**
     * channels, selectedCategory and selectedCategories mirror whichever type setSelectedCategory
     * last applied. The per-type lists liveChannels, vodChannels and seriesChannels keep each
     * type's channels separately.
     */
    data class State(
        val vod: List<Category> = emptyList(),
        val series: List<Category> = emptyList(),
        val lives: List<Category> = emptyList(),
        val channels: List<Channel> = emptyList(),

        val selectedCategories: List<Category> = emptyList(),
        val selectedLiveCategory: Category? = null,
        val selectedMovieCategory: Category? = null,
        val selectedSeriesCategory: Category? = null,
        val selectedCategory: Category? = null,
        val channelType: StreamType = StreamType.LIVE,

        val displayMode: String = DISPLAY_MODE_GRID,
        val catIndex: Int = 0, // Index of the active category
        val isPlayerFocused: Boolean = false,
        val showBack: Boolean = false,
        val updateDate: Long = System.currentTimeMillis(),

        val vodChannels: List<Channel> = emptyList(),
        val seriesChannels: List<Channel> = emptyList(),
        val liveChannels: List<Channel> = emptyList(),
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * Last pagination returned for each type. An entry must exist for loadMoreChannels to run; it
     * is removed when that type's category changes, or when page 1 comes back without pagination.
     */
    private val paginationByType = HashMap<StreamType, PullPagination>()
    /**
     * Types with a loadMoreChannels request in flight, so a second request for the same type is
     * refused while one is pending.
     */
    private val loadingMoreTypes = HashSet<StreamType>()

    // Individual helpers
    val lives: List<Category> get() = _state.value.lives
    val vod: List<Category> get() = _state.value.vod
    val series: List<Category> get() = _state.value.series
    val channels: List<Channel> get() = _state.value.channels
    val liveChannels: List<Channel> get() = _state.value.liveChannels
    val vodChannels: List<Channel> get() = _state.value.vodChannels
    val seriesChannels: List<Channel> get() = _state.value.seriesChannels

    val selectedLiveCategory: Category? get() = _state.value.selectedLiveCategory
    val selectedMovieCategory: Category? get() = _state.value.selectedMovieCategory
    val selectedSeriesCategory: Category? get() = _state.value.selectedSeriesCategory
    val selectedCategory: Category? get() = _state.value.selectedCategory
    val channelType: StreamType get() = _state.value.channelType


    /**
     * Only categories with visible == true are kept, so a null visible is dropped too. Each type's
     * selection resets to its first visible category, or null if none are left, and with it the
     * paging state of the categories selected before.
     */
    fun setCategories(lives: List<Category>, vod: List<Category>, series: List<Category>) {
        // Dropping all paging here means a later loadMoreChannels cannot ask for the next page of
        // a category that has been replaced.
        paginationByType.clear()
        loadingMoreTypes.clear()
        // Filters only visible categories
        val visibleLives = lives.filter { it.visible == true }
        val visibleVod = vod.filter { it.visible == true }
        val visibleSeries = series.filter { it.visible == true }

        _state.update { current ->
            current.copy(
                lives = visibleLives,
                vod = visibleVod,
                series = visibleSeries,
                
                // Selects the first category automatically
                selectedLiveCategory = visibleLives.firstOrNull(),
                selectedMovieCategory = visibleVod.firstOrNull(),
                selectedSeriesCategory = visibleSeries.firstOrNull(),
            )
        }

        // Loads the current type
        setSelectedCategory(_state.value.channelType)

        // updateDate is stamped only after the active type's selection and channels have been
        // applied.
        _state.update { it.copy(updateDate = System.currentTimeMillis()) }
    }

    /**
     * Works from state alone, with no network call. A null selection yields empty channel lists
     * for that type and for channels.
     */
    fun setSelectedCategory(type: StreamType) {
        _state.update { current ->
            when (type) {
                StreamType.LIVE -> {
                    val selected = current.selectedLiveCategory
                    val channels = selected?.channels ?: emptyList()
                    current.copy(
                        selectedCategory = selected,
                        selectedCategories = current.lives,
                        channelType = StreamType.LIVE,

                        liveChannels = channels,
                        channels = channels,
                    )
                }
                StreamType.VOD -> {
                    val selected = current.selectedMovieCategory
                    val channels = selected?.channels ?: emptyList()
                    current.copy(
                        selectedCategory = selected,
                        selectedCategories = current.vod,
                        channelType = StreamType.VOD,

                        vodChannels = channels,
                        channels = channels,
                    )
                }
                StreamType.SERIES -> {
                    val selected = current.selectedSeriesCategory
                    val channels = selected?.channels ?: emptyList()
                    current.copy(
                        selectedCategory = selected,
                        selectedCategories = current.series,
                        channelType = StreamType.SERIES,

                        seriesChannels = channels,
                        channels = channels,
                    )
                }
            }
        }
    }

    /**
     * Looks the id up in that type's visible list only, so an unknown id leaves the selection
     * null. The type's paging is forgotten first. The overload call then makes this type the
     * active channelType, even if another type was active before.
     */
    fun setSelectedCategory(categoryId: String, type: StreamType) {
        paginationByType.remove(type)
        loadingMoreTypes.remove(type)

        _state.update { current ->
            when (type) {
                StreamType.LIVE -> current.copy(
                    selectedLiveCategory = current.lives.firstOrNull { it.id == categoryId }
                )
                StreamType.VOD -> current.copy(
                    selectedMovieCategory = current.vod.firstOrNull { it.id == categoryId }
                )
                StreamType.SERIES -> current.copy(
                    selectedSeriesCategory = current.series.firstOrNull { it.id == categoryId }
                )
            }
        }

        setSelectedCategory(type)
    }

    /**
     * Loads page 1 with PAGE_LIMIT, using the category's objectId as the source. Returns true when
     * there is nothing to fetch or the page was applied. Returns false on ApiError, on an
     * unfinished pull, or on a stale category.
     */
    suspend fun getChannelsByType(type: StreamType): Boolean {
        val category = currentCategory(type)
        val sourceId = category?.objectId
        // No category or source: only applies the current selection
        if (category == null || sourceId == null) {
            setSelectedCategory(type)
            return true
        }
        val categoryId = category.id

        val pull = try {
            api.pullChannels(sourceId, type.apiKey, 1, PAGE_LIMIT)
        } catch (_: ApiError) {
            // If the coroutine was cancelled during the request, ensureActive rethrows the
            // cancellation instead of reporting it as a plain false.
            currentCoroutineContext().ensureActive()
            return false
        }
        currentCoroutineContext().ensureActive()

        // For example, if the user moved from category A to B while A's request was pending, the
        // id check now sees B, so A's channels are discarded and false is returned.
        if (!pull.done || currentCategory(type)?.id != categoryId) return false

        // Without pagination in the response, hasMoreChannels becomes false and loadMoreChannels
        // returns false at once.
        pull.pagination?.let { paginationByType[type] = it } ?: paginationByType.remove(type)
        // setChannels writes the shared channels field as well as this type's list, whichever type
        // is currently active.
        setChannels(type, pull.data?.channels.orEmpty())

        return true
    }

    /**
     * Returns false when no pagination is stored or when hasMore is null.
     */
    fun hasMoreChannels(type: StreamType): Boolean {
        return paginationByType[type]?.hasMore == true
    }

    fun isLoadingMore(type: StreamType): Boolean = type in loadingMoreTypes

    /**
     * Continues from the stored pagination. For example, stored page 2 with limit 60 requests page
     * 3 with limit 60.
     */
    suspend fun loadMoreChannels(type: StreamType): Boolean {
        val pagination = paginationByType[type] ?: return false
        if (type in loadingMoreTypes || !pagination.hasMore) return false

        val category = currentCategory(type) ?: return false
        val sourceId = category.objectId ?: return false
        val categoryId = category.id

        // The type is marked before the suspending call. The finally block unmarks it on every
        // exit, including early returns and cancellation.
        loadingMoreTypes += type
        try {
            val pull = try {
                api.pullChannels(sourceId, type.apiKey, pagination.page + 1, pagination.limit)
            } catch (_: ApiError) {
                currentCoroutineContext().ensureActive()
                return false
            }
            currentCoroutineContext().ensureActive()

            if (!pull.done || currentCategory(type)?.id != categoryId) return false

            // Unlike page 1, a response without pagination keeps the previous entry, so hasMore
            // stays as it was.
            pull.pagination?.let { paginationByType[type] = it }
            appendChannels(type, pull.data?.channels.orEmpty())

            return true
        } finally {
            loadingMoreTypes -= type
        }
    }

    // Sets the display mode
    fun setMode(value: String) {
        _state.update { it.copy(displayMode = value) }
    }

    // Sets the index of the active category
    fun setCatIndex(value: Int) {
        _state.update { it.copy(catIndex = value) }
    }

    // Sets whether the player is focused
    fun setIsPlayerFocused(focused: Boolean) {
        _state.update { it.copy(isPlayerFocused = focused) }
    }

    fun setShowBack(value: Boolean) {
        _state.update { it.copy(showBack = value) }
    }

    // Resets the state
    fun reset() {
        paginationByType.clear()
        loadingMoreTypes.clear()
        // Replaces the whole state with defaults, which sets channelType back to LIVE and
        // displayMode back to grid.
        _state.value = State()
    }

    /**
     * Updates the channel list based on the type (LIVE, VOD, SERIES).
     */
    private fun setChannels(type: StreamType, channels: List<Channel>) {
        // The loaded list is also written into the selected category's copy. That way, a later
        // setSelectedCategory(type) restores these channels rather than the category's original
        // ones.
        _state.update { current ->
            when (type) {
                StreamType.LIVE -> current.copy(
                    liveChannels = channels,
                    channels = channels,
                    selectedLiveCategory = current.selectedLiveCategory?.copy(channels = channels)
                )
                StreamType.VOD -> current.copy(
                    vodChannels = channels,
                    channels = channels,
                    selectedMovieCategory = current.selectedMovieCategory?.copy(channels = channels)
                )
                StreamType.SERIES -> current.copy(
                    seriesChannels = channels,
                    channels = channels,
                    selectedSeriesCategory = current.selectedSeriesCategory?.copy(channels = channels)
                )
            }
        }
    }

    private fun appendChannels(type: StreamType, channels: List<Channel>) {
        // Reads the current list before setChannels writes the result. Pages are concatenated
        // without removing duplicates, so 60 existing channels plus a page of 60 gives 120.
        val currentState = _state.value
        val mergedChannels = when (type) {
            StreamType.LIVE -> currentState.liveChannels + channels
            StreamType.VOD -> currentState.vodChannels + channels
            StreamType.SERIES -> currentState.seriesChannels + channels
        }
        setChannels(type, mergedChannels)
    }

    /**
     * Reads the per-type selection, not selectedCategory, so it works for a type that is not the
     * active one.
     */
    private fun currentCategory(type: StreamType): Category? {
        return when (type) {
            StreamType.LIVE -> _state.value.selectedLiveCategory
            StreamType.VOD -> _state.value.selectedMovieCategory
            StreamType.SERIES -> _state.value.selectedSeriesCategory
        }
    }

    private companion object {
        /**
         * Page size for the first request only; later pages reuse the limit returned in
         * pagination.
         */
        const val PAGE_LIMIT = 60

        const val DISPLAY_MODE_GRID = "grid"
    }
}
