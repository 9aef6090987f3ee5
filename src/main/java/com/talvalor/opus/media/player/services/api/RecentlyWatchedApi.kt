/*
 * Exposes the recently-watched endpoints as suspend calls over the injected NetworkClient, each
 * one scoped by a playlist id. Every method sends a serializable request by POST to its ApiPaths
 * entry, passes null for the duration argument, and decodes the reply with the given serializer.
 * Fetch and single delete both decode a RecentlyWatchedResponse, while push and delete-all decode
 * only a GenericResponse.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.models.PlaylistIdRequest
import com.talvalor.opus.media.player.models.RecentlyWatchedDeleteRequest
import com.talvalor.opus.media.player.models.RecentlyWatchedPushRequest
import com.talvalor.opus.media.player.models.RecentlyWatchedResponse
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RecentlyWatchedApi @Inject constructor(private val client: NetworkClient) {

    suspend fun fetchRecentlyWatched(playlistId: String): RecentlyWatchedResponse =
        client.request(
            ApiPaths.FETCH_RECENTLY_WATCHED,
            HttpMethod.POST,
            PlaylistIdRequest(playlistId),
            PlaylistIdRequest.serializer(),
            RecentlyWatchedResponse.serializer(),
            null,
            true,
        )

    /**
     * The nullable image, category, EPG and stream ids are passed through unchanged, so callers
     * can send null for any of them; the request is built positionally in its constructor's order.
     */
    suspend fun pushRecentlyWatched(
        playlistId: String,
        name: String,
        streamURL: String,
        streamImage: String?,
        categoryId: String?,
        epgId: String?,
        streamId: String?
    ): GenericResponse =
        client.request(
            ApiPaths.PUSH_RECENTLY_WATCHED,
            HttpMethod.POST,
            RecentlyWatchedPushRequest(playlistId, name, streamURL, streamImage, categoryId, epgId, streamId),
            RecentlyWatchedPushRequest.serializer(),
            GenericResponse.serializer(),
            null,
            true,
        )

    /**
     * Identifies the entry to remove by rwId within the playlist and decodes the reply in the same
     * shape as fetchRecentlyWatched.
     */
    suspend fun deleteRecentlyWatched(playlistId: String, rwId: String): RecentlyWatchedResponse =
        client.request(
            ApiPaths.DELETE_RECENTLY_WATCHED,
            HttpMethod.POST,
            RecentlyWatchedDeleteRequest(playlistId, rwId),
            RecentlyWatchedDeleteRequest.serializer(),
            RecentlyWatchedResponse.serializer(),
            null,
            true,
        )

    suspend fun deleteAllRecentlyWatched(playlistId: String): GenericResponse =
        client.request(
            ApiPaths.DELETE_ALL_RECENTLY_WATCHED,
            HttpMethod.POST,
            PlaylistIdRequest(playlistId),
            PlaylistIdRequest.serializer(),
            GenericResponse.serializer(),
            null,
            true,
        )
}
