/*
 * Wraps seven authenticated account endpoints as suspend functions, each delegating a single call
 * to the injected NetworkClient. Each method supplies a path, an HTTP method and the serializers
 * for its request and response, passed in that same order throughout. The three edit methods and
 * sendIdfa POST a wrapper object around their argument. The GET methods send no body and only
 * decode a response.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.AccountResponse
import com.talvalor.opus.media.player.models.AudioOptions
import com.talvalor.opus.media.player.models.EditAudioRequest
import com.talvalor.opus.media.player.models.EditHomeRequest
import com.talvalor.opus.media.player.models.EditSubtitleRequest
import com.talvalor.opus.media.player.models.FreeLimitResponse
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.models.HomeSectionConfig
import com.talvalor.opus.media.player.models.IdfaRequest
import com.talvalor.opus.media.player.models.SubtitleOptions
import com.talvalor.opus.media.player.models.WhoAmIResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * User-settings endpoints: edit subtitle/audio/home plus account queries (`whoami`, `freeLimit`,
 * `acceptLegal`) and the IDFA upload.
 */
@Singleton
class UserOptionsApi @Inject constructor(private val client: NetworkClient) {
    /**
     * The options are wrapped in EditSubtitleRequest rather than sent bare, and the result is
     * decoded as AccountResponse, as in editAudio and editHome.
     */
    suspend fun editSubtitle(subtitle: SubtitleOptions): AccountResponse = client.request(
        ApiPaths.EDIT_SUBTITLE,
        HttpMethod.POST,
        EditSubtitleRequest(subtitle),
        EditSubtitleRequest.serializer(),
        AccountResponse.serializer(),
        authenticated = true,
    )

    suspend fun editAudio(audio: AudioOptions): AccountResponse = client.request(
        ApiPaths.EDIT_AUDIO,
        HttpMethod.POST,
        EditAudioRequest(audio),
        EditAudioRequest.serializer(),
        AccountResponse.serializer(),
        authenticated = true,
    )

    /**
     * The whole list is wrapped and sent in a single call, keeping the order in which it is given.
     */
    suspend fun editHome(home: List<HomeSectionConfig>): AccountResponse = client.request(
        ApiPaths.EDIT_HOME,
        HttpMethod.POST,
        EditHomeRequest(home),
        EditHomeRequest.serializer(),
        AccountResponse.serializer(),
        authenticated = true,
    )

    /**
     * No body argument is passed, so the request type cannot be inferred and is given explicitly
     * as Unit. Acceptance is sent as a GET.
     */
    suspend fun acceptLegal(): GenericResponse = client.request<Unit, GenericResponse>(
        ApiPaths.ACCEPT_LEGAL,
        HttpMethod.GET,
        responseSerializer = GenericResponse.serializer(),
        authenticated = true,
    )

    suspend fun whoAmI(): WhoAmIResponse = client.request<Unit, WhoAmIResponse>(
        ApiPaths.WHO_AM_I,
        HttpMethod.GET,
        responseSerializer = WhoAmIResponse.serializer(),
        authenticated = true,
    )

    /**
     * Unlike the other methods, this path is a string literal instead of an ApiPaths constant.
     */
    suspend fun freeLimit(): FreeLimitResponse = client.request<Unit, FreeLimitResponse>(
        "db/freeLimit",
        HttpMethod.GET,
        responseSerializer = FreeLimitResponse.serializer(),
        authenticated = true,
    )

    /**
     * The identifier string is wrapped in IdfaRequest before serialization and posted with
     * authentication.
     */
    suspend fun sendIdfa(idfa: String): GenericResponse = client.request(
        ApiPaths.IDFA,
        HttpMethod.POST,
        IdfaRequest(idfa),
        IdfaRequest.serializer(),
        GenericResponse.serializer(),
        authenticated = true,
    )
}
