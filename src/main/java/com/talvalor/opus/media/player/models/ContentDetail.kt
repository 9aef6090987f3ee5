/*
 * ContentDetail holds one stream item's details, decoded with kotlinx.serialization using the
 * snake_case keys given by @SerialName. An instance can be built from a Channel with from(), have
 * its null fields filled from another detail with fillingNils(), or be overlaid with TMDB data by
 * applyTmdb(). Both merges return new copies and never change the receiver. Identity comes from
 * stableIdentifier, with a random generatedIdentifier that is set on each construction.
 */
package com.talvalor.opus.media.player.models

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ContentDetail(
    val type: String? = null,
    @SerialName("stream_type") val streamType: String? = null,
    @SerialName("stream_id") val streamId: String? = null,
    @SerialName("stream_url") val streamUrl: String? = null,
    val tmdbId: Int? = null,
    override val name: String? = null,
    override val logo: String? = null,
    override val image: String? = null,
    override val backdrop: String? = null,
    override val cast: String? = null,
    override val director: String? = null,
    val duration: String? = null,
    override val genre: String? = null,
    override val plot: String? = null,
    override val rating: String? = null,
    override val releasedate: String? = null,
    override val trailer: String? = null,
    @SerialName("aspect_ratio") val aspectRatio: String? = null,
    @SerialName("external_ids") override val externalIds: ExternalIDs? = null,
    val seasons: List<SeasonData>? = null,
    val info: DetailInfo? = null
) : StableIdentifiable, TmdbEnrichable {

    // Random per instance; not serialized and not part of equals/hashCode.
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Uses streamId when it is non-null, otherwise name, and is null only when both are null.
     */
    override val stableIdentifier: String?
        get() = streamId ?: name

    val displayRating: String?
        get() {
            // Gives null for a missing or blank rating, or for the literal text "null" in any
            // case.
            val value = rating?.trim()
            if (value.isNullOrEmpty() || value.lowercase() == "null") return null
            // A positive number is printed with one decimal, using Locale.US so the separator is a
            // dot: "7.456" becomes "7.5". "0" or "-2" become null.
            value.toDoubleOrNull()?.let { numeric ->
                return if (numeric > 0.0) "%.1f".format(Locale.US, numeric) else null
            }
            // Text that isn't numeric, such as "PG-13", is returned trimmed.
            return value
        }

    /**
     * The receiver's values win and the fallback fills only nulls, but seasons is also replaced
     * when it is an empty list. copy() runs the constructor, so the result gets a new
     * generatedIdentifier.
     */
    fun fillingNils(fallback: ContentDetail): ContentDetail = copy(
        type = type ?: fallback.type,
        streamType = streamType ?: fallback.streamType,
        streamId = streamId ?: fallback.streamId,
        streamUrl = streamUrl ?: fallback.streamUrl,
        tmdbId = tmdbId ?: fallback.tmdbId,
        name = name ?: fallback.name,
        logo = logo ?: fallback.logo,
        image = image ?: fallback.image,
        backdrop = backdrop ?: fallback.backdrop,
        cast = cast ?: fallback.cast,
        director = director ?: fallback.director,
        duration = duration ?: fallback.duration,
        genre = genre ?: fallback.genre,
        plot = plot ?: fallback.plot,
        rating = rating ?: fallback.rating,
        releasedate = releasedate ?: fallback.releasedate,
        trailer = trailer ?: fallback.trailer,
        aspectRatio = aspectRatio ?: fallback.aspectRatio,
        externalIds = externalIds ?: fallback.externalIds,
        seasons = if (seasons.isNullOrEmpty()) fallback.seasons else seasons,
        info = info ?: fallback.info
    )

    /**
     * Reverses the precedence: each non-null TMDB value replaces the current one. streamId,
     * duration, seasons, tmdbId, aspectRatio and info are kept as they are.
     */
    fun applyTmdb(detail: TMDBDetail): ContentDetail = copy(
        name = detail.name ?: name,
        logo = detail.logoURL ?: logo,
        image = detail.image ?: image,
        backdrop = detail.backdrop ?: backdrop,
        cast = detail.cast ?: cast,
        director = detail.director ?: director,
        genre = detail.genre ?: genre,
        plot = detail.plot ?: plot,
        rating = detail.rating ?: rating,
        releasedate = detail.releasedate ?: releasedate,
        trailer = detail.trailer ?: trailer,
        externalIds = detail.externalIds ?: externalIds
    )

    companion object {
        // Fills both type and streamType from channel.streamType, and uses streamIcon when image
        // is null. aspectRatio, seasons and info stay null.
        fun from(channel: Channel): ContentDetail = ContentDetail(
            type = channel.streamType,
            streamType = channel.streamType,
            streamId = channel.streamId,
            streamUrl = channel.streamUrl,
            tmdbId = channel.tmdbId,
            name = channel.name,
            logo = channel.logo,
            image = channel.image ?: channel.streamIcon,
            backdrop = channel.backdrop,
            cast = channel.cast,
            director = channel.director,
            duration = channel.duration,
            genre = channel.genre,
            plot = channel.plot,
            rating = channel.rating,
            releasedate = channel.releasedate,
            trailer = channel.trailer,
            externalIds = channel.externalIds
        )
    }
}
