/*
 * Wraps each continue-watching endpoint in a suspend call on the injected NetworkClient, which is
 * the only state the class holds. Every method builds a request model from its arguments and pairs
 * it with that model's serializer and the serializer for the expected response. It then sends the
 * request with HTTP POST to a path constant from ApiPaths and returns the decoded response model.
 * Nothing here catches failures, so any exception the client raises reaches the caller, and the
 * calls need no particular order.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.ContinueWatchingDeleteRequest
import com.talvalor.opus.media.player.models.ContinueWatchingHideRequest
import com.talvalor.opus.media.player.models.ContinueWatchingPushRequest
import com.talvalor.opus.media.player.models.ContinueWatchingResponse
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.models.PlaylistIdRequest

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Singleton scope gives one shared instance per injector component; because the only field is the
 * client, concurrent calls share nothing else in this class.
 */
@Singleton
class ContinueWatchingApi @Inject constructor(private val client: NetworkClient) {
    /**
     * Reading the list still uses POST, with the playlist id carried in the request body rather
     * than in the path.
     */
    suspend fun fetchContinueWatching(playlistId: String): ContinueWatchingResponse =
        client.request(
            endpoint = ApiPaths.FETCH_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = PlaylistIdRequest(playlistId = playlistId),
            bodySerializer = PlaylistIdRequest.serializer(),
            responseSerializer = ContinueWatchingResponse.serializer()
        )

    /**
     * Each argument is copied by name into ContinueWatchingPushRequest with no defaults, range
     * checks or arithmetic, so values such as currentTime 150.0 and duration 600.0 are sent
     * exactly as given. Nullable fields pass through as null when the caller has no value.
     */
    suspend fun pushContinueWatching(
        playlistId: String,
        name: String,
        categoryId: String?,
        streamName: String?,
        streamType: String,
        streamURL: String,
        streamImage: String?,
        currentTime: Double,
        duration: Double,
        remainingTime: Double?,
        position: Double,
        target: Double?,
        show: Boolean?,
        streamId: String?
    ): GenericResponse =
        client.request(
            endpoint = ApiPaths.PUSH_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = ContinueWatchingPushRequest(
                playlistId = playlistId,
                name = name,
                categoryId = categoryId,
                streamName = streamName,
                streamType = streamType,
                streamURL = streamURL,
                streamImage = streamImage,
                currentTime = currentTime,
                duration = duration,
                remainingTime = remainingTime,
                position = position,
                target = target,
                show = show,
                streamId = streamId
            ),
            bodySerializer = ContinueWatchingPushRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )

    /**
     * Takes the same playlist and entry ids as the delete calls, but wraps them in
     * ContinueWatchingHideRequest and targets the hide endpoint.
     */
    suspend fun hideContinueWatching(playlistId: String, cwId: String): GenericResponse =
        client.request(
            endpoint = ApiPaths.HIDE_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = ContinueWatchingHideRequest(playlistId = playlistId, cwId = cwId),
            bodySerializer = ContinueWatchingHideRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )

    /**
     * Uses the same request type and arguments as deleteSingleContinueWatching; only the ApiPaths
     * constant differs, so the endpoint alone decides how the server treats the call.
     */
    suspend fun deleteContinueWatching(playlistId: String, cwId: String): GenericResponse =
        client.request(
            endpoint = ApiPaths.DELETE_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = ContinueWatchingDeleteRequest(playlistId = playlistId, cwId = cwId),
            bodySerializer = ContinueWatchingDeleteRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )

    suspend fun deleteSingleContinueWatching(playlistId: String, cwId: String): GenericResponse =
        client.request(
            endpoint = ApiPaths.DELETE_SINGLE_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = ContinueWatchingDeleteRequest(playlistId = playlistId, cwId = cwId),
            bodySerializer = ContinueWatchingDeleteRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )

    /**
     * Sends only the playlist id and reuses PlaylistIdRequest from the fetch call, so no entry id
     * is needed.
     */
    suspend fun deleteAllContinueWatching(playlistId: String): GenericResponse =
        client.request(
            endpoint = ApiPaths.DELETE_ALL_CONTINUE_WATCHING,
            method = HttpMethod.POST,
            body = PlaylistIdRequest(playlistId = playlistId),
            bodySerializer = PlaylistIdRequest.serializer(),
            responseSerializer = GenericResponse.serializer()
        )
}
