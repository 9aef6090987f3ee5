/*
 * Decodes a popular-movie entry from JSON and exposes it both as a home-screen item and as a
 * Channel. All display data comes from the decoded fields, and missing stream types fall back to
 * "movies" in both views.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import com.talvalor.opus.media.player.models.serialization.LenientStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property defaults to null, so any absent key still decodes; snake_case JSON keys are
 * mapped through SerialName.
 */
@Serializable
data class PopularMovie(
    val name: String? = null,
    @SerialName("stream_id") @Serializable(with = FlexibleStringSerializer::class) val streamId: String? = null,
    @SerialName("stream_type") val streamType: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    val backdrop: String? = null,
    @Serializable(with = LenientStringSerializer::class) val logo: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val rating: String? = null,
    val releasedate: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val trailer: String? = null,
    val tmdbId: Int? = null,
    @SerialName("external_ids") val externalIds: ExternalIDs? = null
) : StableIdentifiable, HomeItemConvertible {
    /**
     * Excluded from serialization and regenerated on each construction, so two decodes of
     * identical JSON get different values.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Null when name is absent, and equal for any two movies sharing a name.
     */
    override val stableIdentifier: String?
        get() = name

    override val homeItemId: String
        get() = id

    override val homeItemName: String?
        get() = name

    override val homeItemImageURL: String?
        get() = streamIcon

    /**
     * The "movies" fallback must match the one in toChannel so both views report the same type.
     */
    override val homeItemStreamType: String?
        get() = streamType ?: "movies"

    override val homeItemStreamId: String?
        get() = streamId

    /**
     * No playback progress is carried, so position and duration stay null.
     */
    override val homeItemPosition: Double?
        get() = null

    override val homeItemDuration: Double?
        get() = null

    /**
     * Copies every decoded field across; only streamType is altered, by the same "movies"
     * fallback.
     */
    override fun toChannel(): Channel = Channel(
        name = name,
        streamId = streamId,
        streamType = streamType ?: "movies",
        streamIcon = streamIcon,
        streamUrl = streamUrl,
        categoryId = categoryId,
        backdrop = backdrop,
        cast = cast,
        director = director,
        genre = genre,
        logo = logo,
        plot = plot,
        rating = rating,
        releasedate = releasedate,
        trailer = trailer,
        tmdbId = tmdbId,
        externalIds = externalIds
    )
}
