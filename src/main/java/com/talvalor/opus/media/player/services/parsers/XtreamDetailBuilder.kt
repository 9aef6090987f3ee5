/*
 * Turns Xtream JSON for a movie or a series into a ContentDetail. Stream URLs are built from
 * credentials that are read fresh on each build. When asked, it fetches TMDB data through
 * detailProvider and returns applyTmdb's result when that result is non-null. Series episodes are
 * grouped into seasons from either an object keyed by season or an array aligned with the root
 * seasons list. Each episode takes its descriptive fields from a TMDB episode matched by season
 * key and list position, or from its own Xtream data when there is no match.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.opusJson
import com.talvalor.opus.media.player.models.ContentDetail
import com.talvalor.opus.media.player.models.DetailInfo
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.models.TMDBDetail
import com.talvalor.opus.media.player.models.TMDBEpisode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds [ContentDetail] for a movie or series from raw Xtream [JsonObject]
 * payloads, enriching them with TMDB data when requested.
 */
class XtreamDetailBuilder(
    private val credentials: () -> XtreamCredentials,
    private val lang: String,
    private val detailProvider: DetailProvider,
    private val seasonName: (String) -> String,
) {
    suspend fun buildMovieDetail(
        info: JsonObject,
        movieData: JsonObject,
        withAPI: Boolean,
    ): ContentDetail? {
        // The title falls back to the stream entry's name when info has none. A null title also
        // skips the TMDB lookup below.
        val title = info["name"].stringValue() ?: movieData["name"].stringValue()
        val tmdbId = info["tmdb_id"].intValue()
        // A blank or whitespace-only key gives no trailer. Otherwise the trimmed key, such as "
        // abc " becoming "abc", is appended to the short YouTube link.
        val trailerUrl = info["youtube_trailer"]
            .stringValue()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { key -> "https://youtu.be/$key" }

        // A missing stream_id leaves both streamId and streamUrl null.
        val streamId = movieData["stream_id"].stringValue()
        val detail = ContentDetail(
            "movies",
            "movies",
            streamId = streamId,
            streamUrl = buildMovieStreamUrl(
                streamId = streamId,
                containerExtension = movieData["container_extension"].stringValue(),
            ),
            tmdbId = tmdbId,
            name = title,
            image = info["movie_image"].stringValue(),
            backdrop = extractValue(info, "backdrop").backdrop(),
            cast = info["cast"].stringValue(),
            director = info["director"].stringValue(),
            duration = info["duration"].stringValue(),
            genre = info["genre"].stringValue(),
            plot = info["plot"].stringValue(),
            rating = info["rating"].stringValue(),
            releasedate = extractValue(info, "release").stringValue(),
            trailer = trailerUrl,
            aspectRatio = info["video"].composeAspectRatio(),
            seasons = emptyList(),
            info = info.decodeDetailInfo(),
        )
        // When there is no lookup, the provider returns nothing, or applyTmdb yields null, the
        // plain Xtream detail is returned.
        if (withAPI && title != null) {
            detailProvider.getDetail(title, "movies", lang, tmdbId)
                ?.detail
                ?.let { tmdb -> detail.applyTmdb(tmdb)?.let { return it } }
        }
        return detail
    }

    suspend fun buildSeriesDetail(
        root: JsonObject,
        info: JsonObject,
        seriesId: String,
        withAPI: Boolean,
    ): ContentDetail? {
        val trailerUrl = info["youtube_trailer"]
            .stringValue()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { key -> "https://youtu.be/$key" }
        val title = info["name"].stringValue()
        val tmdb = if (withAPI && title != null) {
            // Series lookups pass no TMDB id, so matching relies on title, type and language.
            detailProvider.getDetail(title, "series", lang, null)
        } else {
            null
        }
        val apiDetail = tmdb?.detail
        // Season data from the API is only used when both seasons and their details are present.
        val tmdbDetail = apiDetail?.takeIf { it.seasons != null && it.seasonsDetail != null }
        val detail = ContentDetail(
            "series",
            "series",
            streamId = seriesId,
            tmdbId = if (tmdbDetail != null) tmdb?.tmdbId else null,
            name = title,
            image = info["cover"].stringValue(),
            backdrop = extractValue(info, "backdrop").backdrop(),
            cast = info["cast"].stringValue(),
            director = info["director"].stringValue(),
            duration = info["episode_run_time"].stringValue(),
            genre = info["genre"].stringValue(),
            plot = info["plot"].stringValue(),
            rating = info["rating"].stringValue(),
            releasedate = extractValue(info, "release").stringValue(),
            trailer = trailerUrl,
            seasons = parseSeriesSeasons(root["episodes"], root["seasons"], tmdbDetail),
            info = info.decodeDetailInfo(),
        )
        // applyTmdb still runs when the API detail lacked season data, so non-season fields can be
        // enriched anyway.
        if (apiDetail != null) {
            detail.applyTmdb(apiDetail)?.let { return it }
        }
        return detail
    }

    /**
     * With url U, user u, password p, id 5 and extension mkv, the result is U/movie/u/p/5.mkv.
     * With no extension, the ".mkv" suffix is omitted.
     */
    private fun buildMovieStreamUrl(streamId: String?, containerExtension: String?): String? {
        val creds = credentials()
        return streamId?.let { id ->
            if (containerExtension == null) {
                "${creds.url}/movie/${creds.username}/${creds.password}/$id"
            } else {
                "${creds.url}/movie/${creds.username}/${creds.password}/$id.$containerExtension"
            }
        }
    }

    /**
     * Only the object and array episode shapes produce seasons. Any other shape, including a
     * missing episodes field, yields no seasons.
     */
    private fun parseSeriesSeasons(
        rawEpisodes: JsonElement?,
        rawSeasons: JsonElement?,
        tmdbDetail: TMDBDetail?,
    ): List<SeasonData> = when (rawEpisodes) {
        is JsonObject -> M3USeasons.orderedKeys(rawEpisodes.keys).map { seasonNumber ->
            val episodes = rawEpisodes[seasonNumber].asObjectList().orEmpty()
            buildSeason(
                rawEpisodes = episodes,
                seasonNumber = seasonNumber,
                tmdbDetail = tmdbDetail,
            )
        }

        is JsonArray -> {
            val seasons = rawSeasons.asObjectList().orEmpty()
            // Array elements that are not object lists are skipped. The index still counts them,
            // so later seasons stay paired with the seasons entry at the same position.
            rawEpisodes.mapIndexedNotNull { index, element ->
                val episodes = element.asObjectList() ?: return@mapIndexedNotNull null
                val detailedSeason = seasons.getOrNull(index)
                // If there is no seasons entry or season_number at this position, the number is
                // derived from the index. For example, index 0 becomes "1".
                val seasonNumber = detailedSeason
                    ?.get("season_number")
                    .stringValue()
                    ?: (index + 1).toString()
                buildSeason(
                    rawEpisodes = episodes,
                    seasonNumber = seasonNumber,
                    tmdbDetail = tmdbDetail,
                )
            }
        }

        else -> emptyList()
    }

    private fun buildSeason(
        rawEpisodes: List<JsonObject>,
        seasonNumber: String,
        tmdbDetail: TMDBDetail?,
    ): SeasonData {
        val displayName = seasonName(seasonNumber)
        // A TMDB episode is found by the season key string and then by the episode's position in
        // the list, not by its episode_num.
        val episodes = rawEpisodes.mapIndexed { index, episode ->
            parseEpisode(
                episode = episode,
                seasonNumber = seasonNumber,
                tmdbEpisode = tmdbDetail?.seasonsDetail?.get(seasonNumber)?.getOrNull(index),
            )
        }
        return SeasonData(seasonNumber, displayName, episodes)
    }

    private fun parseEpisode(
        episode: JsonObject,
        seasonNumber: String,
        tmdbEpisode: TMDBEpisode?,
    ): EpisodeData {
        val info = episode["info"].asObjectOrNull()
        // An explicit stream_url takes precedence. Otherwise the URL is generated from id and
        // extension, and may end up null.
        val streamUrl = episode["stream_url"].stringValue() ?: generatedEpisodeUrl(episode)
        // When a TMDB episode matches, all five fields come from it, replacing the Xtream values
        // even where the TMDB values are null.
        return if (tmdbEpisode != null) {
            episode.toEpisodeData(
                seasonNumber = seasonNumber,
                streamUrl = streamUrl,
            ).copy(
                title = tmdbEpisode.name,
                image = tmdbEpisode.image,
                overview = tmdbEpisode.overview,
                runtime = tmdbEpisode.runtime,
                airdate = tmdbEpisode.airDate,
            )
        } else {
            // Without a TMDB match, image, plot, runtime and air date come from the nested info
            // object. They are null when info is absent or not an object.
            episode.toEpisodeData(
                seasonNumber = seasonNumber,
                streamUrl = streamUrl,
            ).copy(
                title = episode["title"].stringValue(),
                image = info?.get("movie_image").stringValue(),
                overview = info?.get("plot").stringValue(),
                runtime = info?.get("duration_secs").intValue(),
                airdate = info?.get("releasedate").stringValue(),
            )
        }
    }

    /**
     * The episode's own season field wins over the season key it was grouped under.
     */
    private fun JsonObject.toEpisodeData(
        seasonNumber: String,
        streamUrl: String?,
    ): EpisodeData = EpisodeData(
        this["season"].stringValue() ?: seasonNumber,
        this["episode_num"].stringValue(),
        this["episode"].stringValue(),
        this["title"].stringValue(),
        streamUrl = streamUrl,
        extension = this["container_extension"].stringValue(),
        infoURL = this["direct_source"].stringValue(),
    )

    /**
     * Both id and container_extension are required. If either is missing, no URL is generated.
     */
    private fun generatedEpisodeUrl(episode: JsonObject): String? {
        val id = episode["id"].stringValue() ?: return null
        val extension = episode["container_extension"].stringValue() ?: return null
        val creds = credentials()
        return "${creds.url}/series/${creds.username}/${creds.password}/$id.$extension"
    }

    /**
     * An object supplies its display_aspect_ratio directly, and an array uses its first element.
     * Empty objects, missing keys and other shapes fall back to "16:9".
     */
    private fun JsonElement?.composeAspectRatio(): String = when (this) {
        is JsonObject -> if (isNotEmpty()) this[ASPECT_RATIO_KEY].stringValue() else null

        is JsonArray -> firstOrNull()?.asObjectOrNull()?.get(ASPECT_RATIO_KEY).stringValue()
        else -> null
    } ?: DEFAULT_ASPECT_RATIO

    /**
     * kotlinx serialization errors extend IllegalArgumentException. A payload that does not fit
     * DetailInfo therefore yields null instead of failing the whole build.
     */
    private fun JsonObject.decodeDetailInfo(): DetailInfo? = try {
        opusJson.decodeFromJsonElement(DetailInfo.serializer(), this)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Returns the value of the first key that contains [key]. */
    private fun extractValue(obj: JsonObject, key: String): JsonElement? =
        obj.keys.firstOrNull { it.contains(key) }?.let { obj[it] }

    /**
     * Only the first line that is not empty is taken. A line made only of spaces counts as
     * non-empty and trims to "".
     */
    private fun String.firstNonEmpty(): String? = split('\n')
        .firstOrNull { it.isNotEmpty() }
        ?.trim()

    /**
     * A string backdrop may hold several newline-separated values, and only the first is used. An
     * array contributes its first element. Numbers, booleans and objects give null.
     */
    private fun JsonElement?.backdrop(): String? = when (this) {
        is JsonPrimitive -> if (isString) content.firstNonEmpty() else null
        is JsonArray -> firstOrNull().stringValue()
        else -> null
    }

    /**
     * These constants are shared by composeAspectRatio for both the lookup key and its fallback
     * value.
     */
    private companion object {
        const val DEFAULT_ASPECT_RATIO = "16:9"
        const val ASPECT_RATIO_KEY = "display_aspect_ratio"
    }
}
