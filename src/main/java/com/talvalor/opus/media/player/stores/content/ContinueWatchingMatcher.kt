/*
 * Links a content detail and its seasons to continue-watching entries, producing a movie resume
 * item, per-episode resume items keyed by episode URL, and the episode URL to continue with. The
 * public match wraps the raw and lean lists in ContinueWatchingIndex and hands off to the internal
 * overload, which picks the movie or series path from the stream type. URLs match either exactly
 * or by an Xtream-style identity built from the path, so two URLs with the same media kind and
 * file stem match even when their other segments differ. Raw entries are consulted before lean
 * ones, and the source channel's own fields are the last fallback.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.StreamType

object ContinueWatchingMatcher {
    data class Result(
        val movieMatch: ContinueWatchingItem?,
        val episodeMatchesByURL: Map<String, ContinueWatchingItem>,
        val continueEpisodeStreamURL: String?,
    )

    fun match(
        detail: ContentDetail,
        seasons: List<SeasonData>,
        source: Channel,
        continueWatchingRaw: List<ContinueWatchingItem>,
        continueWatchingLean: List<ContinueWatchingItem>,
    ): Result = match(
        detail = detail,
        seasons = seasons,
        source = source,
        rawIndex = ContinueWatchingIndex(continueWatchingRaw),
        leanIndex = ContinueWatchingIndex(continueWatchingLean),
    )

    internal fun match(
        detail: ContentDetail,
        seasons: List<SeasonData>,
        source: Channel,
        rawIndex: ContinueWatchingIndex,
        leanIndex: ContinueWatchingIndex,
    ): Result {
        /**
         * Detail streamType wins, then detail type, then the channel's type; if all three are
         * null, streamType stays null.
         */
        val streamType = detail.streamType ?: detail.type ?: source.streamType
        /**
         * Anything that doesn't normalize to series counts as a movie, including live, unknown and
         * null types; e.g. "VOD " normalizes to "movies".
         */
        val isMovie = normalizedStreamType(streamType) != StreamType.SERIES.rawValue
        val movieMatch =
            if (isMovie) matchedMovie(detail, source, streamType, rawIndex, leanIndex) else null
        /**
         * Episode matches and the continue URL are computed even for movies; with empty seasons
         * they come out as an empty map and null.
         */
        val episodeMatches = matchedEpisodes(seasons, source, rawIndex)
        val continueEpisodeStreamURL = matchedContinueEpisodeURL(source, seasons, rawIndex, leanIndex)
        return Result(movieMatch, episodeMatches, continueEpisodeStreamURL)
    }

    fun matchedItem(
        streamURL: String?,
        streamId: String?,
        streamType: String?,
        items: List<ContinueWatchingItem>,
    ): ContinueWatchingItem? = ContinueWatchingIndex(items).matchedItem(streamURL, streamId, streamType)

    fun resumableEpisodeItem(
        streamURL: String?,
        rawItems: List<ContinueWatchingItem>,
    ): ContinueWatchingItem? {
        // Searches only the raw list with no stream id, so the URL alone decides; a hit is
        // returned only when its show flag is true.
        val match = ContinueWatchingIndex(rawItems).matchedItem(
            streamURL = streamURL,
            streamId = null,
            streamType = StreamType.SERIES.rawValue,
        ) ?: return null
        return match.takeIf { it.show == true }
    }

    /**
     * Null on either side never matches; otherwise, after the equality check, both sides must
     * yield the same Xtream identity, e.g. .../movie/u/p/7.mp4 and .../movie/x/y/7.mkv both give
     * movie/7.
     */
    fun matchesStream(lhs: String?, rhs: String?): Boolean {
        if (lhs == null || rhs == null) return false
        if (lhs == rhs) return true
        val leftIdentity = xtreamMediaIdentity(lhs) ?: return false
        val rightIdentity = xtreamMediaIdentity(rhs) ?: return false
        return leftIdentity == rightIdentity
    }

    /**
     * Input is trimmed and lowercased; movie aliases collapse to "movies", and any unrecognized
     * value, blank included, yields null.
     */
    fun normalizedStreamType(streamType: String?): String? = when (streamType?.trim()?.lowercase()) {
        "movie", "movies", "vod" -> MOVIES_TYPE
        "series" -> StreamType.SERIES.rawValue
        "live", "lives" -> StreamType.LIVE.rawValue
        else -> null
    }

    fun continueWatchingFromChannel(channel: Channel): ContinueWatchingItem? {
        // Only channels flagged isCw produce an item, built from the channel's own fields with
        // show set to true and the icon falling back to image.
        if (channel.isCw != true) return null
        return ContinueWatchingItem(
            objectId = channel.cwId,
            name = channel.name,
            categoryId = channel.categoryId,
            streamName = channel.name,
            streamType = channel.streamType,
            streamUrl = channel.streamUrl,
            streamIcon = channel.streamIcon ?: channel.image,
            streamId = channel.streamId,
            currentTime = channel.currentTime,
            duration = channel.durationValue,
            position = channel.position,
            show = true,
        )
    }

    fun representsSameContent(item: ContinueWatchingItem, snapshot: ContinueWatchingItem): Boolean {
        // A snapshot whose type doesn't normalize is never matched, and the item must normalize to
        // the same type.
        val expectedType = normalizedStreamType(snapshot.streamType) ?: return false
        if (normalizedStreamType(item.streamType) != expectedType) return false
        if (item.streamUrl != null && item.streamUrl == snapshot.streamUrl) return true
        val itemURL = item.streamUrl
        val snapshotURL = snapshot.streamUrl
        // Reached when the URLs differ textually; identity matching still pairs URLs that differ
        // only in non-identity segments.
        if (itemURL != null && snapshotURL != null && matchesStream(itemURL, snapshotURL)) return true
        // Stream id equality is accepted only for non-series types; series content must match by
        // URL.
        return expectedType != StreamType.SERIES.rawValue && item.streamId != null && item.streamId == snapshot.streamId
    }

    fun mediaIdentityMatches(identity: String, streamType: String?): Boolean {
        // Expects an already normalized streamType; null accepts any identity, and identities of
        // any other kind are rejected.
        if (streamType == null) return true
        if (identity.startsWith("movie/")) return streamType == MOVIES_TYPE
        if (identity.startsWith("series/")) return streamType == StreamType.SERIES.rawValue
        return false
    }

    /** Identity such as "movie/123" taken from an Xtream-style URL path, or null if the path doesn't fit. */
    fun xtreamMediaIdentity(rawURL: String): String? {
        val components = pathComponents(rawURL)
        val mediaIndex = components.indexOfLast { it.equals("movie", ignoreCase = true) || it.equals("series", ignoreCase = true) }
        if (mediaIndex < 0) return null
        val filename = components.lastOrNull() ?: return null
        if (components.size - mediaIndex < MIN_XTREAM_PATH_COMPONENTS) return null
        // Drops only the final extension; a filename without a dot is kept whole, while a name
        // like .mp4 leaves an empty stem and returns null.
        val streamId = filename.substringBeforeLast('.', filename)
        if (streamId.isEmpty()) return null
        return "${components[mediaIndex].lowercase()}/$streamId"
    }

    private fun matchedMovie(
        detail: ContentDetail,
        source: Channel,
        streamType: String?,
        rawIndex: ContinueWatchingIndex,
        leanIndex: ContinueWatchingIndex,
    ): ContinueWatchingItem? {
        // A raw hit ends the search even when hidden: a show flag other than true returns null
        // without consulting lean items or the channel.
        rawIndex.matchedItem(detail.streamUrl, detail.streamId, streamType)?.let { item ->
            return item.takeIf { it.show == true }
        }
        // Lean items are returned without a show check.
        leanIndex.matchedItem(detail.streamUrl, detail.streamId, streamType)?.let { return it }
        return continueWatchingFromChannel(source)
    }

    private fun matchedEpisodes(
        seasons: List<SeasonData>,
        source: Channel,
        rawIndex: ContinueWatchingIndex,
    ): Map<String, ContinueWatchingItem> {
        // Built once and used as the fallback for every episode without a raw match.
        val explicit = continueWatchingFromChannel(source)
        return buildMap {
            seasons.asSequence()
                .flatMap { it.episodes ?: emptyList() }
                .mapNotNull { it.streamUrl }
                .forEach { episodeURL ->
                    val match = rawIndex.matchedItem(episodeURL, null, StreamType.SERIES.rawValue)
                    if (match != null) {
                        put(episodeURL, match)
                    } else if (explicit != null && matchesStream(explicit.streamUrl, episodeURL)) {
                        put(episodeURL, explicit)
                    }
                }
        }
    }

    private fun matchedContinueEpisodeURL(
        source: Channel,
        seasons: List<SeasonData>,
        rawIndex: ContinueWatchingIndex,
        leanIndex: ContinueWatchingIndex,
    ): String? {
        val episodeURLs = EpisodeURLIndex(seasons)
        // Lean items are scanned in list order, and the first series item that maps to a season
        // episode wins, returning that episode's URL as stored in seasons.
        leanIndex.items.forEach { item ->
            if (normalizedStreamType(item.streamType) != StreamType.SERIES.rawValue) return@forEach
            episodeURLs.currentURL(item.streamUrl)?.let { return it }
        }
        // The channel fallback applies only to isCw channels whose URL maps to an episode and that
        // have no raw series match.
        if (source.isCw != true) return null
        val sourceURL = episodeURLs.currentURL(source.streamUrl) ?: return null
        val hasSeriesMatch = rawIndex.matchedItem(source.streamUrl, null, StreamType.SERIES.rawValue) != null
        return if (hasSeriesMatch) null else sourceURL
    }

    private fun pathComponents(rawURL: String): List<String> {
        // With a scheme, the path starts at the first slash after it, so a bare host yields no
        // components; without one, the whole string is treated as a path.
        val schemeEnd = rawURL.indexOf(SCHEME_SEPARATOR)
        val pathAndQuery = if (schemeEnd >= 0) {
            val pathStart = rawURL.indexOf('/', schemeEnd + SCHEME_SEPARATOR.length)
            if (pathStart < 0) return emptyList()
            rawURL.substring(pathStart)
        } else {
            rawURL
        }
        // Query and fragment are stripped and empty segments dropped, so doubled or trailing
        // slashes don't shift the indexes.
        val path = pathAndQuery.substringBefore('?').substringBefore('#')
        return path.split('/').filter(String::isNotEmpty)
    }

    /**
     * Maps both exact episode URLs and their Xtream identities back to the URL stored in seasons;
     * when several episodes share an identity, the last one wins.
     */
    private class EpisodeURLIndex(seasons: List<SeasonData>) {
        private val exactURLs = mutableMapOf<String, String>()
        private val urlsByMediaIdentity = mutableMapOf<String, String>()

        init {
            seasons.asSequence()
                .flatMap { it.episodes ?: emptyList() }
                .mapNotNull { it.streamUrl }
                .forEach { streamURL ->
                    exactURLs[streamURL] = streamURL
                    xtreamMediaIdentity(streamURL)?.let { urlsByMediaIdentity[it] = streamURL }
                }
        }

        fun currentURL(streamURL: String?): String? {
            if (streamURL == null) return null
            exactURLs[streamURL]?.let { return it }
            return xtreamMediaIdentity(streamURL)?.let { urlsByMediaIdentity[it] }
        }
    }

    private const val SCHEME_SEPARATOR = "://"
    /**
     * The media segment plus at least three more, the filename included.
     */
    private const val MIN_XTREAM_PATH_COMPONENTS = 4
    private const val MOVIES_TYPE = "movies"
}
