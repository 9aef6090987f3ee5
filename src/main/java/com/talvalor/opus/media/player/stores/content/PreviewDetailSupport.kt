/*
 * Holds stateless helpers for a content preview: they normalize stream type strings, sort and
 * enrich season lists, find episodes by stream URL, and build channels and cache keys from detail
 * objects. Seasons start as a channel's raw JSON, are parsed by M3USeasons into SeasonData, may be
 * merged with TMDB episode data, and are then searched by the episode lookups. Every sort uses the
 * same order, with seasons whose number is not numeric placed last.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.models.TMDBEpisode
import com.talvalor.opus.media.player.services.parsers.M3USeasons
import kotlinx.serialization.json.JsonElement

object PreviewDetailSupport {
    private const val TYPE_MOVIES = "movies"
    private const val TYPE_SERIES = "series"
    private const val TYPE_LIVES = "lives"

    /**
     * Maps "movies" or "vod" in any case to "movies", "series" to "series" and "live" to "lives".
     * Any other value, including "lives" itself, is returned unchanged in its original case, and
     * null stays null.
     */
    fun normalizeType(type: String?): String? {
        return when (type?.lowercase()) {
            TYPE_MOVIES, "vod" -> TYPE_MOVIES
            TYPE_SERIES -> TYPE_SERIES
            "live" -> TYPE_LIVES
            else -> type
        }
    }

    fun isSeriesType(type: String?): Boolean {
        return normalizeType(type) == TYPE_SERIES
    }

    /**
     * A number that does not parse, such as "S2" or null, gets Int.MAX_VALUE and sorts after every
     * numbered season, while "2" gives 2.
     */
    fun seasonSortValue(seasonNumber: String?): Int {
        return seasonNumber?.toIntOrNull() ?: Int.MAX_VALUE
    }

    fun normalizedSeasons(values: List<SeasonData>): List<SeasonData> {
        // sortedBy is stable, so seasons without a number keep their input order at the end.
        return values.sortedBy { seasonSortValue(it.seasonNumber) }
    }

    fun extractSeasons(value: JsonElement?): List<SeasonData> {
        val dict = M3USeasons.dictionary(value)
        return normalizedSeasons(dict.values.toList())
    }

    fun baseDetail(channel: Channel): ContentDetail {
        val detail = ContentDetail.from(channel)
        return detail.copy(seasons = extractSeasons(channel.seasons))
    }

    fun mergeDetail(detail: ContentDetail, fallback: ContentDetail): ContentDetail {
        return detail.fillingNils(fallback)
    }

    /**
     * Only movies qualify. A load is needed when the channel is flagged isCw or the base detail
     * has no usable stream URL.
     */
    fun shouldLoadProviderMovieDetail(channel: Channel, base: ContentDetail): Boolean {
        if (normalizeType(channel.streamType) != TYPE_MOVIES) return false
        return channel.isCw == true || base.streamUrl.isNullOrEmpty()
    }

    fun mergeSeasonMetadata(
        base: List<SeasonData>?,
        tmdbSeasonsDetail: Map<String, List<TMDBEpisode>>?
    ): List<SeasonData>? {
        if (base.isNullOrEmpty()) return base

        if (tmdbSeasonsDetail.isNullOrEmpty()) return base

        // A season is matched by its number first, then by its position. For example, a season
        // numbered "0" at index 0 with no "0" key uses the "1" entry.
        val merged = base.mapIndexed { seasonIndex, season ->
            val seasonNumberStr = season.seasonNumber ?: ""
            // Fall back to the 1-based position when the season number has no match
            val tmdbEpisodes = tmdbSeasonsDetail[seasonNumberStr] 
                ?: tmdbSeasonsDetail[(seasonIndex + 1).toString()]

            val currentEpisodes = season.episodes
            if (tmdbEpisodes == null || currentEpisodes == null) return@mapIndexed season

            // Episodes are paired with TMDB entries only by position. Extra TMDB entries are
            // ignored, and episodes past the end of the TMDB list stay unchanged. A field is
            // overwritten only when the TMDB value is non-null.
            val updatedEpisodes = currentEpisodes.mapIndexed { episodeIndex, episode ->
                val tmdbEpisode = tmdbEpisodes.getOrNull(episodeIndex)
                tmdbEpisode?.let {
                    episode.copy(
                        title = it.name ?: episode.title,
                        name = it.name ?: episode.name,
                        image = it.image ?: episode.image,
                        overview = it.overview ?: episode.overview,
                        runtime = it.runtime ?: episode.runtime,
                        airdate = it.airDate ?: episode.airdate
                    )
                } ?: episode
            }

            season.copy(episodes = updatedEpisodes)
        }

        return normalizedSeasons(merged)
    }

    fun episode(streamURL: String, seasons: List<SeasonData>): EpisodeData? {
        for (season in seasons) {
            season.episodes?.firstOrNull { it.streamUrl == streamURL }?.let { return it }
        }
        return null
    }

    /**
     * Unlike episode, a miss falls back to the first season and its first episode. Both values are
     * null only when the list is empty.
     */
    fun seasonAndEpisode(streamURL: String, seasons: List<SeasonData>): Pair<SeasonData?, EpisodeData?> {
        for (season in seasons) {
            season.episodes?.firstOrNull { it.streamUrl == streamURL }?.let {
                return Pair(season, it)
            }
        }
        return Pair(seasons.firstOrNull(), seasons.firstOrNull()?.episodes?.firstOrNull())
    }

    fun nextEpisode(selectedEpisode: EpisodeData?, seasons: List<SeasonData>): EpisodeData? {
        if (selectedEpisode == null) return null

        // An episode matches on a shared non-null stream URL or on an equal id. The result is the
        // next episode in the same season, or else the first episode of the following season. If
        // that season has no episodes, the result is null and later seasons are not searched.
        for (seasonIndex in seasons.indices) {
            val episodes = seasons[seasonIndex].episodes ?: emptyList()
            val currentIndex = episodes.indexOfFirst {
                (it.streamUrl != null && it.streamUrl == selectedEpisode.streamUrl) ||
                it.id == selectedEpisode.id
            }

            if (currentIndex >= 0) {
                return episodes.getOrNull(currentIndex + 1)
                    ?: seasons.getOrNull(seasonIndex + 1)?.episodes?.firstOrNull()
            }
        }
        return null
    }

    fun buildDetailChannel(currentChannel: Channel?, previewObj: ContentDetail?): Channel? {
        if (currentChannel != null) {
            // For series, the URL comes only from the preview and may be null. Other types keep
            // their own URL and use the preview's only when they have none.
            val streamURL = if (currentChannel.streamType == StreamType.SERIES.rawValue)
                previewObj?.streamUrl
            else
                currentChannel.streamUrl ?: previewObj?.streamUrl
            val updated = currentChannel.copy(
                name = previewObj?.name ?: currentChannel.name,
                streamIcon = currentChannel.streamIcon ?: previewObj?.image,
                streamUrl = streamURL
            )
            return if (previewObj != null) updated.enrichedFrom(previewObj) else updated
        }
        
        previewObj?.let { detail ->
            return Channel.from(detail)
        }
        return null
    }

    fun detailCacheKey(playlistId: String?, channel: Channel): String {
        val resolvedPlaylistId = playlistId ?: "global"
        val resolvedType = normalizeType(channel.streamType) ?: "unknown"
        
        // Null or whitespace-only values are skipped, and the first remaining value is used
        // trimmed. For example, a null playlist, type "VOD" and streamId " 42 " give
        // "global|movies|42".
        val stableContentId = listOf(
            channel.streamId,
            channel.streamUrl,
            channel.name,
            channel.id
        ).firstNotNullOfOrNull { 
            val trimmed = it?.trim()
            if (!trimmed.isNullOrEmpty()) trimmed else null
        } ?: channel.id

        return "$resolvedPlaylistId|$resolvedType|$stableContentId"
    }
}
