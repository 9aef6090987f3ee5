/*
 * Talks to an Xtream-style player API through a ParserTransport to set up the account, check the
 * login, load categories with their live, movie and series items, and fetch movie or series
 * details. initialize() rewrites url, username and password from the resolved address and then
 * sets baseURL and epgURL. authorize() reads baseURL, which stays empty until initialize() or
 * setBaseURL() has run. Most requests build their URL with makePlayerApiUrl from the current url
 * and credentials, and the parse methods turn the returned JSON into Category and Channel values.
 * Detail records go to XtreamDetailBuilder, which reads the credentials again on each call.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.opusJson
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.XtreamUserResponse
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The constructor values only seed the mutable fields. seasonName is passed on to the detail
 * builder, and by default it maps "2" to "Season 2".
 */
class XtreamParser(
    url: String = "",
    username: String = "",
    password: String = "",
    rawURL: String? = null,
    lang: String,
    private val transport: ParserTransport,
    detailProvider: DetailProvider,
    seasonName: (String) -> String = { "Season $it" }
) {

    private companion object {
        /**
         * This is the default batch size for getStreams, which keeps at most this many category
         * requests in flight at once.
         */
        const val DEFAULT_PROMISE_SIZE: Int = 10

        /**
         * If the account status is one of these values, authorize() fails even when auth is 1, and
         * the status text becomes the message.
         */
        private val FAILED_STATUSES = setOf("Expired", "Banned", "Disabled")
        /**
         * Status codes that the HEAD probe in resolveFinalUrl accepts. With 2xx and 3xx allowed, a
         * 405 reply to HEAD makes checkRedirect retry with GET.
         */
        private val REDIRECT_OK_RANGE = 200..399
    }

    // The setter is private, so only initialize() changes the address and credentials after
    // construction.
    var url: String = url
        private set
    var username: String = username
        private set
    var password: String = password
        private set
    // Stays empty until setBaseURL() runs, so calling authorize() before that requests an empty
    // URL.
    var baseURL: String = ""
        private set
    var rawURL: String? = rawURL
        private set
    var epgURL: String = ""
        private set

    // Credentials are read on demand so later changes from initialize() are picked up
    private val detailBuilder = XtreamDetailBuilder(
        { XtreamCredentials(this.url, this.username, this.password) },
        lang,
        detailProvider,
        seasonName
    )

    // Resolves any redirect, splits the final address into url and credentials, and then derives
    // baseURL and epgURL from the new values.
    suspend fun initialize(): XtreamInitResult = runParser {
        // A non-empty rawURL wins. Otherwise the player API URL is built from the constructor's
        // url and credentials.
        val initialURL = rawURL?.takeIf { it.isNotEmpty() } ?: makePlayerApiUrl(base = url)
        val redirect = checkRedirect(url = initialURL)
        val toURL = redirect.toURL ?: initialURL
        // The current url and credentials are passed to XtreamUrls.parse as the fallback.
        val parsed = urlParser(rawValue = toURL)

        url = parsed.url
        username = parsed.username
        password = parsed.password

        // This must come after the three assignments above so that baseURL carries the new
        // credentials. rawURL is then replaced by baseURL, so a second initialize() starts from
        // the API URL.
        setBaseURL()
        epgURL = XtreamUrls.xmltvUrl(base = url, username = username, password = password)
        rawURL = baseURL

        XtreamInitResult(rawURL = baseURL)
    }

    fun urlParser(rawValue: String): ParsedXtreamUrl =
        XtreamUrls.parse(
            rawValue = rawValue,
            fallback = ParsedXtreamUrl(
                url = url,
                username = username,
                password = password
            )
        )

    suspend fun checkRedirect(url: String): XtreamRedirectResult {
        url.toHttpUrlOrNull() ?: return XtreamRedirectResult(redirect = false, toURL = null)

        val finalURL = resolveFinalUrl(url = url, method = "HEAD", requireSuccess = true)
            ?: resolveFinalUrl(url = url, method = "GET", requireSuccess = false)

        val normalizedURL = url.toHttpUrlOrNull()?.toString()
        val redirected = finalURL != null && finalURL != url && finalURL != normalizedURL
        return if (redirected) {
            XtreamRedirectResult(redirect = true, toURL = finalURL)
        } else {
            XtreamRedirectResult(redirect = false, toURL = null)
        }
    }

    fun setBaseURL() {
        baseURL = makePlayerApiUrl(base = url)
    }

    // Invalid JSON, which kotlinx.serialization reports as an IllegalArgumentException, is treated
    // like a missing user_info and gives status false with no message.
    suspend fun authorize(): XtreamAuthResult = runParser {
        val data = ParserNetwork.requestString(transport, baseURL)
        val response = try {
            opusJson.decodeFromString(XtreamUserResponse.serializer(), data)
        } catch (_: IllegalArgumentException) {
            null
        }

        val userInfo = response?.userInfo
        if (userInfo == null) {
            return@runParser XtreamAuthResult(status = false, message = null, user = response)
        }

        // A missing auth field counts as 0, so it reports "Credentials".
        val auth = userInfo.auth ?: 0
        val status = userInfo.status

        if (auth == 1) {
            if (status != null && status in FAILED_STATUSES) {
                return@runParser XtreamAuthResult(status = false, message = status, user = response)
            }
            return@runParser XtreamAuthResult(status = true, message = null, user = response)
        }

        if (auth == 0) {
            return@runParser XtreamAuthResult(status = false, message = "Credentials", user = response)
        }

        // Any other auth value, for example 2, fails with no message.
        XtreamAuthResult(status = false, message = null, user = response)
    }

    /**
     * Loads the categories in parallel and, with them, the live, vod and series items, also in
     * parallel.
     */
    suspend fun getAll(): XtreamAllResult = coroutineScope {
        // Categories loaded in parallel.
        val liveCatsDeferred = async { liveCategories() }
        val vodCatsDeferred = async { movieCategories() }
        val seriesCatsDeferred = async { seriesCategories() }

        // All three category lists must be ready before the item loads start, because each item
        // load receives the whole triple.
        val liveCategories = liveCatsDeferred.await()
        val movieCategories = vodCatsDeferred.await()
        val seriesCategories = seriesCatsDeferred.await()

        // From here on, the 3 item loads also run in parallel.
        val categoriesTriple = Triple(liveCategories, movieCategories, seriesCategories)
        val liveDeferred = async { liveStreams(categoriesTriple) }
        val vodDeferred = async { vodStreams(categoriesTriple) }
        val seriesDeferred = async { seriesStreams(categoriesTriple) }

        XtreamAllResult(
            liveDeferred.await(),
            vodDeferred.await(),
            seriesDeferred.await()
        )
    }

    // With an empty list, the categories are fetched first. If that fetch throws a ParserError,
    // the result is simply an empty list.
    suspend fun getStreams(
        type: XtreamType,
        categories: List<Category>,
        promiseSize: Int = DEFAULT_PROMISE_SIZE
    ): List<Category> = runParser {
        val resultCategories = categories.toMutableList()

        if (resultCategories.isEmpty()) {
            val cats = try {
                getCategories(type = type)
            } catch (_: ParserError) {
                emptyList()
            }
            resultCategories.addAll(cats)
        }

        // Streams are fetched per category, at most promiseSize requests at a time
        val streamsByIndex = ArrayList<List<JsonObject>>()
        var categoryIndex = 0
        // Batches advance by promiseSize. For 23 categories and size 10, that means batches of 10,
        // 10 and 3, and each batch finishes before the next one starts.
        while (categoryIndex < resultCategories.size) {
            coroutineScope {
                val promises = ArrayList<Deferred<List<JsonObject>>>()
                var promiseIndex = 0
                while (promiseIndex < promiseSize && (categoryIndex + promiseIndex) < resultCategories.size) {
                    val category = resultCategories[categoryIndex + promiseIndex]
                    val job = async {
                        fetchStreamsByCategory(
                            type = type,
                            categoryId = category.categoryId
                        )
                    }
                    promises.add(job)
                    promiseIndex += 1
                }

                // Awaiting in launch order keeps streamsByIndex aligned with resultCategories by
                // position.
                streamsByIndex.addAll(promises.map { promise -> promise.await() })
            }
            categoryIndex += promiseSize
        }

        applyStreams(type = type, categories = resultCategories, streamsByIndex = streamsByIndex)
    }

    // Items without category_id or category_name produce a Category with whatever stringValue()
    // yields for the missing key.
    suspend fun getCategories(type: XtreamType): List<Category> = runParser {
        val action = type.categoryAction
        val requestURL = makePlayerApiUrl(action = action)
        val json = ParserNetwork.requestJson(transport, requestURL)
        val list = json.asObjectList().orEmpty()
        list.map {
            Category(
                categoryId = it["category_id"].stringValue(),
                categoryName = it["category_name"].stringValue()
            )
        }
    }

    // Makes one request for every stream of the type and spreads the results over categories by
    // category_id. If the response is not a list, the categories come back unchanged. A category
    // with a null id receives the streams whose category_id is also missing.
    suspend fun getAllStreams(
        type: XtreamType,
        categories: List<Category>
    ): List<Category> = runParser {
        val requestURL = makePlayerApiUrl(action = type.streamAction)
        val json = ParserNetwork.requestJson(transport, requestURL)
        val all = json.asObjectList() ?: return@runParser categories
        val streamsByCategory = all.groupBy { it["category_id"].stringValue() ?: "" }

        categories.map { category ->
            val key = category.categoryId ?: ""
            val streams = streamsByCategory[key] ?: emptyList()
            category.copy(channels = parseStreams(type = type, streams = streams))
        }
    }

    fun parseLiveStreams(data: List<JsonObject>): List<Channel> = data.map {
        Channel(
            name = it["name"].stringValue(),
            streamId = it["stream_id"].stringValue(),
            streamType = it["stream_type"].stringValue(),
            streamIcon = it["stream_icon"].stringValue(),
            streamUrl = it["stream_id"].stringValue()?.let { streamId ->
                "$url/${username}/${password}/${streamId}"
            },
            categoryId = it["category_id"].stringValue(),
            epgChannelId = it["epg_channel_id"].stringValue(),
            added = it["added"].doubleValue(),
            tvArchive = it["tv_archive"].intValue(),
            tvArchiveDuration = it["tv_archive_duration"].intValue()
        )
    }

    // For the icon, stream_icon is used first and cover is the fallback. streamType is fixed to
    // "movies" whatever the item says.
    fun parseMovieStreams(data: List<JsonObject>): List<Channel> = data.map {
        Channel(
            name = it["name"].stringValue(),
            streamId = it["stream_id"].stringValue(),
            streamType = "movies",
            streamIcon = it["stream_icon"].stringValue() ?: it["cover"].stringValue(),
            categoryId = it["category_id"].stringValue(),
            added = it["added"].doubleValue()
        )
    }

    // For series, series_id serves as the stream id, and last_modified is kept instead of added.
    fun parseSeriesStreams(data: List<JsonObject>): List<Channel> = data.map {
        Channel(
            name = it["name"].stringValue(),
            streamId = it["series_id"].stringValue(),
            streamType = "series",
            streamIcon = it["stream_icon"].stringValue() ?: it["cover"].stringValue(),
            categoryId = it["category_id"].stringValue(),
            lastModified = it["last_modified"].doubleValue()
        )
    }

    // Returns null if either info or movie_data is missing, or if a ParserError occurs. Any other
    // exception reaches the caller.
    suspend fun getMovieInfo(movieId: String, withAPI: Boolean = false): ContentDetail? {
        return try {
            val requestURL = makePlayerApiUrl(
                action = "get_vod_info",
                additionalQueries = listOf("vod_id" to movieId)
            )
            val root = fetchJsonObject(url = requestURL)
            val info = root["info"].asObjectOrNull()
            val movieData = root["movie_data"].asObjectOrNull()
            if (info == null || movieData == null) return null

            detailBuilder.buildMovieDetail(info = info, movieData = movieData, withAPI = withAPI)
        } catch (_: ParserError) {
            null
        }
    }

    // Only info is required here. The whole root goes to the builder so it can read further
    // sections.
    suspend fun getSeriesInfo(seriesId: String, withAPI: Boolean = false): ContentDetail? {
        return try {
            val requestURL = makePlayerApiUrl(
                action = "get_series_info",
                additionalQueries = listOf("series_id" to seriesId)
            )
            val root = fetchJsonObject(url = requestURL)
            val info = root["info"].asObjectOrNull() ?: return null

            detailBuilder.buildSeriesDetail(
                root = root,
                info = info,
                seriesId = seriesId,
                withAPI = withAPI
            )
        } catch (_: ParserError) {
            null
        }
    }

    // Gives the URL of the response after any redirects that were followed. use closes the
    // response, and a ParserError, including the status check below, turns into null.
    private suspend fun resolveFinalUrl(
        url: String,
        method: String,
        requireSuccess: Boolean
    ): String? {
        return try {
            val request = ParserNetwork.makeRequest(urlString = url, method = method)
            ParserNetwork.send(transport, request, validateStatusCode = false).use { response ->
                if (requireSuccess && response.statusCode !in REDIRECT_OK_RANGE) {
                    throw ParserError.InvalidResponse
                }
                response.url
            }
        } catch (_: ParserError) {
            null
        }
    }

    internal suspend fun fetchStreamsByCategory(
        type: XtreamType,
        categoryId: String?
    ): List<JsonObject> {
        // A null or empty id leaves out category_id, so the request asks for the stream action
        // without a category filter.
        val queries = if (categoryId.isNullOrEmpty()) emptyList() else listOf("category_id" to categoryId)
        val action = type.streamAction
        val requestURL = makePlayerApiUrl(action = action, additionalQueries = queries)
        val json = ParserNetwork.requestJson(transport, requestURL)
        return json.asObjectList() ?: emptyList()
    }

    // A category with no matching entry in streamsByIndex gets an empty channel list rather than
    // an error.
    internal fun applyStreams(
        type: XtreamType,
        categories: List<Category>,
        streamsByIndex: List<List<JsonObject>>
    ): List<Category> {
        return categories.mapIndexed { index, category ->
            val streams = streamsByIndex.getOrNull(index).orEmpty()
            category.copy(channels = parseStreams(type, streams))
        }
    }

    private fun parseStreams(type: XtreamType, streams: List<JsonObject>): List<Channel> {
        return when (type) {
            XtreamType.LIVE -> parseLiveStreams(streams)
            XtreamType.MOVIES -> parseMovieStreams(streams)
            XtreamType.SERIES -> parseSeriesStreams(streams)
        }
    }

    // Object-shaped endpoints only. Any other JSON shape throws InvalidContent.
    private suspend fun fetchJsonObject(url: String): JsonObject {
        val values = ParserNetwork.requestJson(transport, url)
        return values.asObjectOrNull() ?: throw ParserError.InvalidContent
    }

    // When no base is given, the current url is used, and the current credentials are always
    // added.
    private fun makePlayerApiUrl(
        base: String? = null,
        action: String? = null,
        additionalQueries: List<Pair<String, String>> = emptyList()
    ): String {
        return XtreamUrls.playerApiUrl(
            base = base ?: url,
            username = username,
            password = password,
            action = action,
            additionalQueryItems = additionalQueries
        )
    }
}
