/*
 * Wraps the login and device-linking endpoints as suspend calls on NetworkClient, each turning its
 * arguments into a request model and decoding the reply with the matching serializer. Only
 * handshake touches TokenStore, saving any token the server returns, and it is the only method
 * here that supplies the JWT that tvCode is marked as needing. handshake and handshakeTV opt out
 * of authentication, while tvCode and logout keep the client's default.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.core.storage.TokenStore
import com.talvalor.opus.media.player.models.DeviceIdRequest
import com.talvalor.opus.media.player.models.GenericResponse
import com.talvalor.opus.media.player.models.HandshakeRequest
import com.talvalor.opus.media.player.models.HandshakeResponse
import com.talvalor.opus.media.player.models.HandshakeTVResponse
import com.talvalor.opus.media.player.models.TvCodeResponse

import javax.inject.Inject
import javax.inject.Singleton

/** Authentication and linking: handshake, TV handshake, TV code and logout. */
@Singleton
class AuthApi @Inject constructor(
    private val client: NetworkClient,
    private val tokenStore: TokenStore,
) {
    /**
     * Registers the device. Every argument maps one-to-one onto a HandshakeRequest field, and
     * masterId is the only one that may be null.
     */
    suspend fun handshake(
        deviceId: String,
        platform: String,
        deviceModel: String,
        deviceName: String,
        region: String,
        masterId: String?,
        language: String,
        platformVersion: String,
        appVersion: String,
    ): HandshakeResponse {
        // Sent with authenticated = false because this call is the one that yields a token rather
        // than using one.
        val response = client.request(
            ApiPaths.HANDSHAKE,
            HttpMethod.POST,
            HandshakeRequest(
                deviceId = deviceId,
                platform = platform,
                deviceModel = deviceModel,
                deviceName = deviceName,
                region = region,
                masterId = masterId,
                language = language,
                platformVersion = platformVersion,
                appVersion = appVersion,
            ),
            HandshakeRequest.serializer(),
            HandshakeResponse.serializer(),
            authenticated = false,
        )
        // A null token skips saving and leaves whatever TokenStore already holds, and the response
        // is still returned.
        response.token?.let { tokenStore.saveToken(it) } // persists the received token
        return response
    }

    /** TV handshake for the given device. */
    suspend fun handshakeTV(deviceId: String): HandshakeTVResponse = client.request(
        ApiPaths.HANDSHAKE_TV,
        HttpMethod.POST,
        DeviceIdRequest(deviceId = deviceId),
        DeviceIdRequest.serializer(),
        HandshakeTVResponse.serializer(),
        authenticated = false,
    )

    /** Gets the TV linking code. Requires JWT. */
    suspend fun tvCode(): TvCodeResponse = client.request<Unit, TvCodeResponse>(
        ApiPaths.TV_CODE,
        HttpMethod.POST,
        responseSerializer = TvCodeResponse.serializer(),
    )

    /**
     * Sends no body, hence the Unit type argument, and leaves TokenStore as it is.
     */
    suspend fun logout(): GenericResponse = client.request<Unit, GenericResponse>(
        ApiPaths.LOGOUT,
        HttpMethod.GET,
        responseSerializer = GenericResponse.serializer(),
    )
}
