/*
 * Keeps the selected playlist's favorites in a StateFlow and syncs them with FavoritesApi.
 * Categories from a fetch or a delete response are stored whole, then organizeFavorites flattens
 * their streams into live, movie and series lists, which search and lookup read. Adding pushes the
 * channel and then refetches everything, while deleting reuses the container returned by the
 * delete call. The playlist id is read lazily from PlaylistManager, and each API method returns
 * false at once when no playlist is selected.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.FavoriteItem
import com.talvalor.opus.media.player.models.FavoritesCategory
import com.talvalor.opus.media.player.models.FavoritesContainer
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.services.api.FavoritesApi
import com.talvalor.opus.media.player.stores.support.UIManager
import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class FavoriteManager @Inject constructor(
    private val api: FavoritesApi,
    private val playlistManager: Lazy<PlaylistManager>,
    private val uiManager: UIManager,
    private val strings: AppStrings
) {

    private companion object {
        const val FAVORITE_CATEGORY = "default"
    }

    data class State(
        val favorites: List<FavoritesCategory> = emptyList(),
        val movies: List<FavoriteItem> = emptyList(),
        val series: List<FavoriteItem> = emptyList(),
        val lives: List<FavoriteItem> = emptyList(),
        val text: String = ""
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val lives: List<FavoriteItem> get() = _state.value.lives
    val movies: List<FavoriteItem> get() = _state.value.movies
    val series: List<FavoriteItem> get() = _state.value.series

    suspend fun getFavorites(): Boolean {
        val id = playlistManager.get().selectedPlaylistId ?: return false
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other exception
        // becomes null, and the method returns false without touching state.
        val response = try { api.fetchFavorites(id) } catch (e: CancellationException) { throw e } catch (e: Exception) { null } ?: return false
        // State is replaced whenever a response arrives, even if done is false. The method's
        // result reflects done, not whether the lists changed.
        setFavoritesContainer(response.favorites)
        return response.done
    }

    fun setFavoritesContainer(container: FavoritesContainer?) {
        // A null container clears the categories. The derived lists are stale until
        // organizeFavorites runs, so it must follow every update here.
        _state.update { it.copy(favorites = container?.favorites ?: emptyList()) }
        organizeFavorites()
    }

    fun setText(value: String) {
        _state.update { it.copy(text = value) }
    }

    suspend fun addFavorite(channel: Channel): Boolean {
        val id = playlistManager.get().selectedPlaylistId ?: return false
        val response = try {
            api.pushFavorite(
                id,
                FAVORITE_CATEGORY,
                channel.streamType.orEmpty(),
                channel.name.orEmpty(),
                channel.categoryId,
                channel.streamUrl,
                channel.streamIcon,
                channel.streamId,
                channel.epgChannelId
            )
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

        // A thrown error and a response with done false both end here, showing the failure popup
        // and returning false.
        if (response == null || !response.done) return failUpdate()

        // The refetch result is ignored, so the success popup and the true result follow even if
        // this reload fails.
        getFavorites()
        uiManager.showPopup(strings[R.string.added_to_favorites], PopupType.SUCCESS)
        return true
    }

    suspend fun deleteFavorite(favorite: FavoriteItem): Boolean {
        val id = playlistManager.get().selectedPlaylistId ?: return false
        // A favorite with no deleteIdentifier cannot be removed. It returns false without showing
        // any popup.
        val favoriteId = favorite.deleteIdentifier ?: return false
        val response = try { api.deleteFavorite(id, FAVORITE_CATEGORY, favoriteId) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

        if (response == null || !response.done) return failUpdate()

        setFavoritesContainer(response.favorites)
        uiManager.showPopup(strings[R.string.removed_from_favorites], PopupType.INFO)
        return true
    }

    suspend fun setFavorites(channel: Channel): Boolean {
        val favorite = findFavorite(channel)
        // Acts as a toggle. A channel already present in the lists is deleted, otherwise it is
        // added.
        return if (favorite != null) deleteFavorite(favorite) else addFavorite(channel)
    }

    fun searchChannel(streamType: StreamType): List<FavoriteItem> {
        val current = _state.value
        // The query is trimmed and lowercased, so "  News " matches a name such as "BBC NEWS". A
        // blank query returns the whole list unfiltered.
        val id = current.text.trim().lowercase()
        val raw = when (streamType) {
            StreamType.LIVE -> current.lives
            StreamType.VOD -> current.movies
            StreamType.SERIES -> current.series
        }
        return if (id.isEmpty()) raw
        else raw.filter { it.name.orEmpty().lowercase().contains(id) }
    }

    fun organizeFavorites() {
        // Rebuilds all three lists from scratch, in category order. Items that appear in several
        // categories are kept as duplicates.
        _state.update { current ->
            val lives = mutableListOf<FavoriteItem>()
            val movies = mutableListOf<FavoriteItem>()
            val series = mutableListOf<FavoriteItem>()
            current.favorites.forEach { category ->
                lives.addAll(category.streams?.live ?: emptyList())
                movies.addAll(category.streams?.movies ?: emptyList())
                series.addAll(category.streams?.series ?: emptyList())
            }
            current.copy(lives = lives, movies = movies, series = series)
        }
    }

    // Matches by stream id, or by stream URL when the channel has no id.
    fun findFavorite(channel: Channel): FavoriteItem? {
        val channelId = channel.streamId
        val current = _state.value
        // The search order is live, then movies, then series, and the first match wins. When the
        // channel's URL is null, an item with a null URL also matches.
        val pool = current.lives + current.movies + current.series
        return pool.firstOrNull { item ->
            if (channelId != null) item.streamId == channelId else item.streamUrl == channel.streamUrl
        }
    }

    fun reset() {
        // Clears the search text as well as all favorites.
        _state.value = State()
    }

    private fun failUpdate(): Boolean {
        // Failures use the INFO popup type, the same type as a successful removal.
        uiManager.showPopup(strings[R.string.favorite_update_failed], PopupType.INFO)
        return false
    }
}
