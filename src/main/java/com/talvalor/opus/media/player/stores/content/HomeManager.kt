package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.HomeCounts
import com.talvalor.opus.media.player.models.HomeResponse
import com.talvalor.opus.media.player.models.HomeSectionConfig
import com.talvalor.opus.media.player.models.PopularMovie
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.models.RecentlyWatchedItem
import com.talvalor.opus.media.player.services.api.ContentApi
import com.talvalor.opus.media.player.services.api.ContinueWatchingApi
import com.talvalor.opus.media.player.services.api.RecentlyWatchedApi
import com.talvalor.opus.media.player.stores.playback.PlayerManager
import com.talvalor.opus.media.player.stores.support.UIManager
import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the data behind the home screen's sections: categories (live / vod /
 * series), continue-watching, recently-watched, the latest-items shelves,
 * populars and the section order.
 */
@Singleton
class HomeManager @Inject constructor(
    private val contentApi: ContentApi,
    private val continueWatchingApi: ContinueWatchingApi,
    private val recentlyWatchedApi: RecentlyWatchedApi,
    private val playlistManager: Lazy<PlaylistManager>,
    private val playerManager: PlayerManager,
    private val uiManager: UIManager,
    private val device: AppDevice,
    private val strings: AppStrings,
) {

    /**
     * Defaults describe an empty, not-yet-loaded home. updateDate is stamped when the instance is
     * built.
     */
    data class State(
        val lives: Category? = null,
        val vod: Category? = null,
        val series: Category? = null,
        val continueWatchings: List<ContinueWatchingItem> = emptyList(),
        val recentlyWatching: List<RecentlyWatchedItem> = emptyList(),
        val latestMovies: List<Channel> = emptyList(),
        val latestSeries: List<Channel> = emptyList(),
        val latestLives: List<Channel> = emptyList(),
        val populars: List<PopularMovie> = emptyList(),
        val updateDate: Long = System.currentTimeMillis(),
        val counts: HomeCounts = HomeCounts(0, 0, 0),
        val homeOrder: List<HomeSectionConfig> = defaultOrder,
        val isLoaded: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Synchronous read of the current home-category snapshot. */
    val lives: Category? get() = _state.value.lives

    /**
     * Synchronous read of the continue-watching snapshot (lean mapping). The
     * PlayerManager gets the raw list separately in [refreshContinueWatching].
     */
    val continueWatchings: List<ContinueWatchingItem>
        get() = _state.value.continueWatchings

    /** Synchronous read of the recently-watched snapshot. */
    val recentlyWatching: List<RecentlyWatchedItem>
        get() = _state.value.recentlyWatching

    /** The home-screen section order/visibility. */
    val homeOrder: List<HomeSectionConfig>
        get() = _state.value.homeOrder

    fun markLoadFinished() = _state.update { it.copy(isLoaded = true) }

    /** Applies a [HomeResponse], trimming every list to the display limit. */
    fun setHome(response: HomeResponse) {
        val data = response.data
        // The update is atomic, but its lambda may run more than once under contention. It only
        // derives values from response, so it is safe to repeat.
        _state.update { s ->
            val lives = capped(data?.lives)
            val vod = capped(data?.vod)
            val series = capped(data?.series)

            // Each list is capped at HOME_DISPLAY_ITEM_LIMIT items. For example, 100 latest lives
            // become the first 40. A null list becomes empty.
            val latestLives = (data?.latestLives?.take(HOME_DISPLAY_ITEM_LIMIT) ?: emptyList())
            val latestMovies = (data?.latestMovies?.take(HOME_DISPLAY_ITEM_LIMIT) ?: emptyList())
            val latestSeries = (data?.latestSeries?.take(HOME_DISPLAY_ITEM_LIMIT) ?: emptyList())

            s.copy(
                lives = lives,
                vod = vod,
                series = series,
                latestLives = latestLives,
                latestMovies = latestMovies,
                latestSeries = latestSeries,
                counts = response.counts ?: HomeCounts(0, 0, 0),
                updateDate = System.currentTimeMillis(),
                isLoaded = true,
            )
        }
    }

    /**
     * A null category stays null. A category with null channels becomes one with an empty channel
     * list.
     */
    private fun capped(category: Category?): Category? = category?.let {
        it.copy(channels = it.channels?.take(HOME_DISPLAY_ITEM_LIMIT) ?: emptyList())
    }

    fun setContinueWatching(items: List<ContinueWatchingItem>) {
        // The list is truncated before update so the lambda does no work if it is retried.
        val truncated = items.take(HOME_DISPLAY_ITEM_LIMIT)
        _state.update { it.copy(continueWatchings = truncated) }
    }

    fun setRecentlyWatching(items: List<RecentlyWatchedItem>) {
        val truncated = items.take(HOME_DISPLAY_ITEM_LIMIT)
        _state.update { it.copy(recentlyWatching = truncated) }
    }

    // ── Continue-watching mutations ──────────────────────────────────────────

    /**
     * Hides a continue-watching item from the home list (server also hides).
     * On success refetches and notifies the player; on failure shows the
     * "hide failed" popup and returns false. Returns true on success.
     */
    suspend fun hideContinueWatching(item: ContinueWatchingItem): Boolean {
        // Without a selected playlist or an objectId, this returns false with no popup and no
        // server call.
        val playlistId = playlistManager.get().selectedPlaylistId ?: return false
        val cwId = item.objectId ?: return false
        // The suspend call's CancellationException is rethrown so a cancelled coroutine stops
        // instead of being reported as a failed hide. Any other exception counts as failure.
        val result = try {
            continueWatchingApi.hideContinueWatching(playlistId, cwId).done
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (!result) {
            return failMutation(R.string.continue_watching_update_failed)
        }
        // Hide refetches the list instead of dropping the item locally, so the player's raw list
        // and lean list stay consistent with the server.
        refreshContinueWatching(playlistId)
        uiManager.showPopup(strings.get(R.string.hidden_from_continue_watching), PopupType.INFO)
        return true
    }

    /**
     * Deletes ALL continue-watching items. On success clears the list and
     * notifies the player; on failure shows the "clear failed" popup.
     */
    suspend fun clearAllContinueWatching(): Boolean {
        val playlistId = playlistManager.get().selectedPlaylistId ?: return false
        val deleted = try {
            continueWatchingApi.deleteAllContinueWatching(playlistId).done
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (!deleted) {
            return failMutation(R.string.continue_watching_update_failed)
        }
        setContinueWatching(emptyList())
        // The player keeps its own raw and lean copies, so both are cleared here as well as the
        // home list.
        playerManager.setContinueWatching(emptyList(), emptyList())
        uiManager.showPopup(strings.get(R.string.continue_watching_cleared), PopupType.INFO)
        return true
    }

    /**
     * Deletes a single recently-watched entry and refreshes the list from the
     * server response (or drops the entry locally when the response has no
     * list). On failure shows the failure popup. Returns true on success.
     */
    suspend fun deleteRecentlyWatched(item: RecentlyWatchedItem): Boolean {
        val playlistId = playlistManager.get().selectedPlaylistId ?: return false
        val rwId = item.objectId ?: return false
        val response = try {
            recentlyWatchedApi.deleteRecentlyWatched(playlistId, rwId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (response == null || !response.done) {
            return failMutation(R.string.recently_watched_update_failed)
        }
        // If the server sends no updated list, the entry is removed locally by id rather than
        // objectId. The result still passes through the display limit.
        val rw = response.recentlyWatched?.rw ?: recentlyWatching.filter { i -> i.id != item.id }
        setRecentlyWatching(rw)
        uiManager.showPopup(strings.get(R.string.removed_from_recently_watched), PopupType.INFO)
        return true
    }

    /**
     * Refetches the playlist's continue-watching list and applies it to the
     * home list and to the player manager (raw and lean mapping). Silent on
     * any failure.
     */
    suspend fun refreshContinueWatching(playlistId: String) {
        // A thrown exception ends here silently, leaving the current lists untouched.
        val batch = try {
            continueWatchingApi.fetchContinueWatching(playlistId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        // A missing cws block is treated as an empty list on both sides, which clears the
        // continue-watching lists.
        val raw = batch.cws?.raw ?: emptyList()
        val lean = batch.cws?.lean ?: emptyList()
        setContinueWatching(lean)
        playerManager.setContinueWatching(raw, lean)
    }

    /**
     * Deletes ALL recently-watched items. On success clears the list and shows
     * the "cleared" popup; on failure shows the failure popup.
     */
    suspend fun clearAllRecentlyWatched(): Boolean {
        val playlistId = playlistManager.get().selectedPlaylistId ?: return false
        val deleted = try {
            recentlyWatchedApi.deleteAllRecentlyWatched(playlistId).done
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (!deleted) {
            return failMutation(R.string.recently_watched_update_failed)
        }
        setRecentlyWatching(emptyList())
        uiManager.showPopup(strings.get(R.string.recently_watched_cleared), PopupType.INFO)
        return true
    }

    /** Shows the given failure message and returns false. */
    private fun failMutation(messageRes: Int): Boolean {
        uiManager.showPopup(strings.get(messageRes), PopupType.INFO)
        return false
    }

    fun setPopular(items: List<PopularMovie>) =
        _state.update { it.copy(populars = items.take(HOME_DISPLAY_ITEM_LIMIT)) }

    fun setOrder(sections: List<HomeSectionConfig>) {
        // An empty list means nothing is saved, so the default order applies unchanged.
        if (sections.isEmpty()) {
            _state.update { it.copy(homeOrder = defaultOrder) }
            return
        }

        // Populars always comes first; the saved sections follow in their
        // order, then any default section missing from them.
        val remaining = sections
            .filterNot { it.key == POPULARS_KEY }
            .sortedBy { it.order }
            .toMutableList()

        val existingKeys = remaining.map { it.key }.toSet()
        // Appended defaults are numbered after the highest saved order, so they always sort after
        // the saved sections. For example, saved orders 0..2 give maxOrder 3. If only "populars"
        // was saved, remaining is empty and maxOrder is 1.
        val maxOrder = (remaining.lastOrNull()?.order ?: 0) + 1

        // The offset is the section's index in defaultOrder, counting "populars", so numbers can
        // have gaps. For example, a missing "series" at index 8 gets order 3 + 8 = 11. Only the
        // relative order matters.
        defaultOrder.forEachIndexed { offset, def ->
            if (def.key != POPULARS_KEY && def.key !in existingKeys) {
                remaining.add(def.copy(order = maxOrder + offset))
            }
        }

        // Order -1 sorts below every default order, which start at 0. Any saved "populars" entry,
        // including its visibility, is replaced by this one.
        val populars = HomeSectionConfig(order = -1, key = POPULARS_KEY, visible = true)
        _state.update { it.copy(homeOrder = listOf(populars) + remaining) }
    }

    /**
     * Fetches the popular movies list for the selected playlist. Returns the
     * response's "done" flag, or false on no playlist / failure.
     */
    suspend fun getPopular(): Boolean {
        val playlistId = playlistManager.get().selectedPlaylistId ?: return false
        // On failure, populars keep their previous value. A response with done == false still
        // replaces them.
        val response = try {
            contentApi.fetchPopular(playlistId, device.language)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return false

        setPopular(response.movies ?: emptyList())
        return response.done
    }

    /** Clears the home/content state. */
    fun reset() {
        // A fresh State also refreshes updateDate to the current time and clears isLoaded.
        _state.value = State()
    }

    companion object {
        /**
         * Maximum number of items rendered on the home screen for every home
         * section (categories, recently-watched, continue-watching, populars
         * and the "latest" lists).
         */
        const val HOME_DISPLAY_ITEM_LIMIT = 40

        private const val POPULARS_KEY = "populars"

        /** Default home-screen ordering. */
        val DEFAULT_ORDER: List<HomeSectionConfig> = listOf(
            POPULARS_KEY,
            "continue_watching",
            "recently_watched_lives",
            "recently_added_lives",
            "recently_added_movies",
            "recently_added_series",
            "live_tv",
            "movies",
            "series",
            "ai_suggest",
        ).mapIndexed { index, key ->
            HomeSectionConfig(order = index, key = key, visible = true)
        }

        /** Alias for [DEFAULT_ORDER]. */
        val defaultOrder: List<HomeSectionConfig>
            get() = DEFAULT_ORDER
    }
}
