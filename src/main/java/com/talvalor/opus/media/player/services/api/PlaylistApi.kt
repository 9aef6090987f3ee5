/*
 * Wraps the playlist endpoints of the backend as suspend calls over the injected NetworkClient.
 * Each method builds a serializable request model from its arguments, sends it by POST to a path
 * from ApiPaths, and decodes the reply with the response model's serializer. The class holds no
 * state of its own beyond the client, so the one injected instance can be shared by its callers.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.EditPlaylistRequest
import com.talvalor.opus.media.player.models.EditPlaylistResponse
import com.talvalor.opus.media.player.models.FetchPlaylistResponse
import com.talvalor.opus.media.player.models.PlaylistIdRequest
import com.talvalor.opus.media.player.models.PushCategoriesRequest
import com.talvalor.opus.media.player.models.PushResponse
import com.talvalor.opus.media.player.models.VerifyPlaylistPasswordRequest
import com.talvalor.opus.media.player.models.VerifyPlaylistPasswordResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Singleton
class PlaylistApi @Inject constructor(private val client: NetworkClient) {

    private companion object {
        /**
         * Only pushCategories passes this 120-second duration to the client; every other request
         * in this class passes null in that argument.
         */
        val PUSH_TIMEOUT: Duration = 120.toDuration(DurationUnit.SECONDS)
    }

    suspend fun fetchPlaylist(playlistId: String): FetchPlaylistResponse =
        client.request(
            ApiPaths.FETCH_PLAYLIST,
            HttpMethod.POST,
            PlaylistIdRequest(playlistId),
            PlaylistIdRequest.serializer(),
            FetchPlaylistResponse.serializer(),
            null,
            true,
        )

    /**
     * Reduces the reply to one flag that is true only when the server reports both done and
     * verified, so a reply with done true and verified false yields false.
     */
    suspend fun verifyPlaylistPassword(
        playlistId: String,
        password: String
    ): Boolean {
        val response = client.request(
            ApiPaths.VERIFY_PLAYLIST_PASSWORD,
            HttpMethod.POST,
            VerifyPlaylistPasswordRequest(playlistId, password),
            VerifyPlaylistPasswordRequest.serializer(),
            VerifyPlaylistPasswordResponse.serializer(),
            null,
            true,
        )
        return response.done && response.verified
    }

    /**
     * Copies the eight fields of params into EditPlaylistRequest by position, so their order must
     * match that constructor's parameters; reordering them would silently swap values of the same
     * type.
     */
    suspend fun editPlaylist(params: EditPlaylistParams): EditPlaylistResponse =
        client.request(
            ApiPaths.EDIT_PLAYLIST,
            HttpMethod.POST,
            EditPlaylistRequest(
                params.playlistId,
                params.name,
                params.rawURL,
                params.epgURL,
                params.fetchEPG,
                params.playlistUpdateFrequency,
                params.buffer,
                params.quickOpen
            ),
            EditPlaylistRequest.serializer(),
            EditPlaylistResponse.serializer(),
            null,
            true,
        )

    suspend fun pushCategories(
        playlistId: String,
        type: String,
        data: List<Category>
    ): PushResponse =
        client.request(
            ApiPaths.PUSH,
            HttpMethod.POST,
            PushCategoriesRequest(playlistId, type, data),
            PushCategoriesRequest.serializer(),
            PushResponse.serializer(),
            PUSH_TIMEOUT,
            true,
        )
}
