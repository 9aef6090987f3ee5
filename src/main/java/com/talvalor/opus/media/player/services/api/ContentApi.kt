/*
 * Wraps the catalog endpoints. Each method builds one request model from its arguments, POSTs it
 * through NetworkClient.request with that model's serializer and the response serializer, and
 * returns the decoded reply unchanged. No method passes an authenticated flag, so all of them use
 * the client's default. The class keeps no state of its own, and the playlist id chosen by the
 * caller ties fetchCategories, fetchHome, search and fetchPopular to the same playlist.
 */
package com.talvalor.opus.media.player.services.api

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.models.DetailRequest
import com.talvalor.opus.media.player.models.DetailResponse
import com.talvalor.opus.media.player.models.FetchResponse
import com.talvalor.opus.media.player.models.HomeRequest
import com.talvalor.opus.media.player.models.HomeResponse
import com.talvalor.opus.media.player.models.OnboardingPostersRequest
import com.talvalor.opus.media.player.models.OnboardingPostersResponse
import com.talvalor.opus.media.player.models.PlaylistIdRequest
import com.talvalor.opus.media.player.models.PopularRequest
import com.talvalor.opus.media.player.models.PopularResponse
import com.talvalor.opus.media.player.models.PullRequest
import com.talvalor.opus.media.player.models.PullResponse
import com.talvalor.opus.media.player.models.SearchRequest
import com.talvalor.opus.media.player.models.SearchResponse

import javax.inject.Inject
import javax.inject.Singleton

/** Catalog, discovery and content information (Discover / Home / Detail). */
@Singleton
class ContentApi @Inject constructor(
    private val client: NetworkClient,
) {
    /** Categories of a playlist. Requires JWT. */
    suspend fun fetchCategories(playlistId: String): FetchResponse = client.request(
        ApiPaths.FETCH,
        HttpMethod.POST,
        PlaylistIdRequest(playlistId = playlistId),
        PlaylistIdRequest.serializer(),
        FetchResponse.serializer(),
    )

    /**
     * Posts an id and type to the pull endpoint. page and limit default to null, so
     * pullChannels(id, type) builds PullRequest(id, type, null, null), while pullChannels(id,
     * type, page = 2, limit = 50) passes 2 and 50 through unchanged.
     */
    suspend fun pullChannels(
        id: String,
        type: String,
        page: Int? = null,
        limit: Int? = null,
    ): PullResponse = client.request(
        ApiPaths.PULL,
        HttpMethod.POST,
        PullRequest(id = id, type = type, page = page, limit = limit),
        PullRequest.serializer(),
        PullResponse.serializer(),
    )

    /**
     * Loads the home data for one playlist. The id goes straight into HomeRequest without any
     * checks.
     */
    suspend fun fetchHome(playlistId: String): HomeResponse = client.request(
        ApiPaths.HOME,
        HttpMethod.POST,
        HomeRequest(playlistId = playlistId),
        HomeRequest.serializer(),
        HomeResponse.serializer(),
    )

    /**
     * The query is forwarded as given, with no trimming or length check, so a blank query still
     * reaches the server.
     */
    suspend fun search(playlistId: String, query: String): SearchResponse = client.request(
        ApiPaths.SEARCH,
        HttpMethod.POST,
        SearchRequest(playlistId = playlistId, query = query),
        SearchRequest.serializer(),
        SearchResponse.serializer(),
    )

    /**
     * Detail view of the information page for a movie/series,
     * looked up by name and, optionally, type, language and TMDB id.
     * Requires JWT.
     */
    suspend fun fetchDetail(
        name: String,
        type: String?,
        lang: String?,
        tmdbId: Int?,
    ): DetailResponse = client.request(
        ApiPaths.DETAIL,
        HttpMethod.POST,
        DetailRequest(name = name, type = type, lang = lang, tmdbId = tmdbId),
        DetailRequest.serializer(),
        DetailResponse.serializer(),
    )

    /** Popular content from the catalog. Requires JWT. */
    suspend fun fetchPopular(
        playlistId: String,
        lang: String,
    ): PopularResponse = client.request(
        ApiPaths.FETCH_POPULAR,
        HttpMethod.POST,
        PopularRequest(playlistId = playlistId, lang = lang),
        PopularRequest.serializer(),
        PopularResponse.serializer(),
    )

    /** Posters for the initial onboarding steps. */
    suspend fun fetchOnboardingPosters(
        lang: String,
    ): OnboardingPostersResponse = client.request(
        ApiPaths.ONBOARDING_POSTERS,
        HttpMethod.POST,
        OnboardingPostersRequest(lang = lang),
        OnboardingPostersRequest.serializer(),
        OnboardingPostersResponse.serializer(),
    )
}
