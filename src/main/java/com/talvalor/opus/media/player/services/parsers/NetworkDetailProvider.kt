/*
 * Fetches detail metadata by POSTing a DetailRequest built from the four arguments to the detail
 * endpoint through the injected NetworkClient, and returns the decoded DetailResponse.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.ApiError
import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.DetailRequest
import com.talvalor.opus.media.player.models.DetailResponse
import com.talvalor.opus.media.player.services.api.ApiPaths
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkDetailProvider @Inject constructor(private val client: NetworkClient) : DetailProvider {
    override suspend fun getDetail(name: String, type: String, lang: String, tmdbId: Int?): DetailResponse? =
        try {
            client.request<DetailRequest, DetailResponse>(
                endpoint = ApiPaths.DETAIL,
                method = HttpMethod.POST,
                body = DetailRequest(
                    name = name,
                    type = type,
                    lang = lang,
                    tmdbId = tmdbId
                )
            )
        } catch (_: ApiError) {
            // An ApiError becomes null, so callers cannot tell a failed request from an absent
            // result. Exceptions of any other type are not caught here.
            null
        }
}
