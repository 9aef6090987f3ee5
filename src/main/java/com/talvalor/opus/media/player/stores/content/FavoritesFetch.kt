/*
 * Binds one playlist id to the favorites API; invoking suspends and returns that API's response
 * directly.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.FavoritesResponse

class FavoritesFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): FavoritesResponse = manager.favoritesApi.fetchFavorites(playlistId)
}
