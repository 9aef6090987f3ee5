/*
 * Wraps the favorites endpoints as suspend calls on the injected NetworkClient. Each call builds
 * its request model, attaches the matching body and response serializers, and sends the request
 * with HTTP POST to an ApiPaths constant. The fetch call needs only a playlist id, while the add
 * and delete calls also carry a favoriteCategory string. Failures are not caught here and reach
 * the caller.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.FavoriteAddRequest
import com.talvalor.opus.media.player.models.FavoriteDeleteRequest
import com.talvalor.opus.media.player.models.FavoritesDeleteResponse
import com.talvalor.opus.media.player.models.FavoritesResponse
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.models.PlaylistIdRequest

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FavoritesApi @Inject constructor(private val client: NetworkClient) {
    /**
     * Has the same body shape as the continue-watching fetch: a PlaylistIdRequest is posted, and
     * the reply is decoded into FavoritesResponse.
     */
    suspend fun fetchFavorites(playlistId: String): FavoritesResponse =
        client.request(
            endpoint = ApiPaths.FETCH_FAVORITES,
            method = HttpMethod.POST,
            body = PlaylistIdRequest(playlistId = playlistId),
            bodySerializer = PlaylistIdRequest.serializer(),
            responseSerializer = FavoritesResponse.serializer()
        )

    /**
     * Only playlistId, favoriteCategory, streamType and name are required; the five nullable
     * fields are forwarded unchanged, including null.
     */
    suspend fun pushFavorite(
        playlistId: String,
        favoriteCategory: String,
        streamType: String,
        name: String,
        categoryId: String?,
        streamURL: String?,
        streamImage: String?,
        streamId: String?,
        epgId: String?
    ): GenericResponse =
        client.request(
            endpoint = ApiPaths.PUSH_FAVORITES,
            method = HttpMethod.POST,
            body = FavoriteAddRequest(
                playlistId = playlistId,
                favoriteCategory = favoriteCategory,
                streamType = streamType,
                name = name,
                categoryId = categoryId,
                streamURL = streamURL,
                streamImage = streamImage,
                streamId = streamId,
                epgId = epgId
            ),
            bodySerializer = FavoriteAddRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )

    /**
     * Unlike pushFavorite, this call decodes its reply as FavoritesDeleteResponse rather than
     * GenericResponse, so callers handle a different result type for removals.
     */
    suspend fun deleteFavorite(
        playlistId: String,
        favoriteCategory: String,
        favId: String
    ): FavoritesDeleteResponse =
        client.request(
            endpoint = ApiPaths.DELETE_FAVORITES,
            method = HttpMethod.POST,
            body = FavoriteDeleteRequest(
                playlistId = playlistId,
                favoriteCategory = favoriteCategory,
                favId = favId
            ),
            bodySerializer = FavoriteDeleteRequest.serializer(),
            responseSerializer = FavoritesDeleteResponse.serializer()
        )
}
