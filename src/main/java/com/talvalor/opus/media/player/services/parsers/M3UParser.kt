/*
 * Downloads an M3U playlist through the injected transport, parses its lines into playlist items
 * and groups them into a parsed playlist, each item tagged with the type that the line parser
 * assigns from its URL and name. It also enriches a movie or series channel with data from the
 * detail provider. For series, local seasons are rebuilt into a list, and per-episode fields from
 * the provider are merged in by position. The same line parser serves both parsing and type
 * checks.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.TMDBDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** M3U playlist parser. The platform network layer is injected via [transport]. */
class M3UParser(
    private val url: String,
    private val lang: String,
    private val transport: ParserTransport,
    private val detailProvider: DetailProvider,
    videoFormats: List<String> = DEFAULT_VIDEO_FORMATS,
    /** Builds the season title from a season key ("Season N" by default). */
    private val seasonName: (String) -> String = { "Season $it" },
) {
    // Built once from the video formats, so parsing in get and type checks in parseGroups follow
    // the same rules.
    private val lineParser = M3ULineParser(videoFormats)

    suspend fun get(): ParsedPlaylist? = runParser {
        withContext(Dispatchers.IO) {
            val response = ParserNetwork.send(transport, ParserNetwork.makeRequest(url))
            // use closes the response once the body is parsed, even if parsing throws.
            val items = response.use { lineParser.parse(it.body) }
            parseGroups(items)
        }
    }

    // Items reach the builder in playlist order, and each one gets its type from checkType on its
    // URL and name.
    fun parseGroups(items: List<M3UPlaylistItem>): ParsedPlaylist {
        val builder = M3UGroupBuilder(seasonName)
        for (item in items) {
            builder.add(item, lineParser.checkType(item.url, item.name))
        }
        return builder.build()
    }

    suspend fun getMovieInfo(movie: Channel): Channel? {
        val name = movie.name
        // A null or empty name returns the channel unchanged without a lookup, while a null
        // provider response returns null instead of the channel.
        if (name.isNullOrEmpty()) return movie
        val response = detailProvider.getDetail(name, "movies", lang, null) ?: return null
        return response.detail?.let { movie.applyTmdb(it) } ?: movie
    }

    suspend fun getSeriesInfo(series: Channel): Channel? {
        val name = series.name
        if (name.isNullOrEmpty()) return series
        val response = detailProvider.getDetail(name, "series", lang, null) ?: return null
        val apiDetail = response.detail
        // With detail, seasons are merged; without it, seasons not yet in list form are re-encoded
        // as a list; otherwise the channel is returned unchanged.
        return when {
            apiDetail != null -> mergeSeasons(series, apiDetail)
            !M3USeasons.isList(series.seasons) -> series.copy(seasons = M3USeasons.encode(seasonsAsList(series)))
            else -> series
        }
    }

    // Local seasons fix the count of episodes. If season "1" has 3 local episodes and the provider
    // has 2, the first two take each non-null provider field and the third stays as it was.
    private fun mergeSeasons(series: Channel, apiDetail: TMDBDetail): Channel {
        val source = M3USeasons.dictionary(series.seasons)
        val apiSeasons = apiDetail.seasonsDetail ?: emptyMap()
        val merged = M3USeasons.keys(series.seasons).map { seasonKey ->
            // A missing season contributes no episodes.
            val episodes = source[seasonKey]?.episodes ?: emptyList()
            val apiEpisodes = apiSeasons[seasonKey]
            val mergedEpisodes = episodes.mapIndexed { index, episode ->
                val apiEpisode = apiEpisodes?.getOrNull(index) ?: return@mapIndexed episode
                episode.copy(
                    name = apiEpisode.name ?: episode.name,
                    image = apiEpisode.image ?: episode.image,
                    overview = apiEpisode.overview ?: episode.overview,
                    runtime = apiEpisode.runtime ?: episode.runtime,
                    airdate = apiEpisode.airDate ?: episode.airdate,
                )
            }
            SeasonData(seasonNumber = seasonKey, seasonName = seasonName(seasonKey), episodes = mergedEpisodes)
        }
        // Seasons are encoded first, then applyTmdb is applied to that copy.
        return series.copy(seasons = M3USeasons.encode(merged)).applyTmdb(apiDetail)
    }

    // Rebuilds seasons in key order with no provider data, so a key with no entry gets an empty
    // episode list.
    private fun seasonsAsList(series: Channel): List<SeasonData> {
        val source = M3USeasons.dictionary(series.seasons)
        return M3USeasons.keys(series.seasons).map { seasonKey ->
            SeasonData(
                seasonNumber = seasonKey,
                seasonName = seasonName(seasonKey),
                episodes = source[seasonKey]?.episodes ?: emptyList(),
            )
        }
    }

    companion object {
        val DEFAULT_VIDEO_FORMATS = listOf(".mkv", ".mov", ".mp4", ".avi")
    }
}
