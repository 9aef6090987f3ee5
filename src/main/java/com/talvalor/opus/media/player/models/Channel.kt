/*
 * A serializable model of a stream or media entry, decoded from JSON with snake_case keys. Several
 * fields go through custom serializers so that IDs, ratings, archive flags and logos can arrive in
 * more than one JSON form. Equality and hashing use the `id` from `StableIdentifiable` rather than
 * the data-class fields. The home-item getters expose a subset of fields, and the enrichment
 * methods return merged copies in which non-null detail values win.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleIntSerializer
import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import com.talvalor.opus.media.player.models.serialization.LenientStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Every constructor parameter defaults to null, so any key missing from the JSON decodes to null
 * instead of failing.
 */
@Serializable
data class Channel(
    override val name: String? = null,

    @SerialName("stream_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val streamId: String? = null,

    @SerialName("stream_type")
    val streamType: String? = null,

    @SerialName("stream_icon")
    val streamIcon: String? = null,

    @SerialName("stream_url")
    val streamUrl: String? = null,

    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val categoryId: String? = null,

    @SerialName("epg_channel_id")
    val epgChannelId: String? = null,

    val added: Double? = null,

    @SerialName("last_modified")
    val lastModified: Double? = null,

    @SerialName("tv_archive")
    @Serializable(with = FlexibleIntSerializer::class)
    val tvArchive: Int? = null,

    @SerialName("tv_archive_duration")
    @Serializable(with = FlexibleIntSerializer::class)
    val tvArchiveDuration: Int? = null,

    override val backdrop: String? = null,
    override val cast: String? = null,
    override val director: String? = null,
    val duration: String? = null,
    override val genre: String? = null,
    override val image: String? = null,
    @Serializable(with = LenientStringSerializer::class)
    override val logo: String? = null,
    override val plot: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    override val rating: String? = null,
    override val releasedate: String? = null,
    override val trailer: String? = null,
    val tmdbId: Int? = null,
    @SerialName("external_ids")
    override val externalIds: ExternalIDs? = null,
    val seasons: JsonElement? = null,
    @SerialName("is_cw")
    val isCw: Boolean? = null,
    @SerialName("cw_id")
    val cwId: String? = null,
    val position: Double? = null,
    val currentTime: Double? = null,
    val durationValue: Double? = null,
    @SerialName("stream_type_display")
    val streamTypeDisplay: String? = null
) : StableIdentifiable, TmdbEnrichable, HomeItemConvertible {

    // Not serialized. The initializer runs on every construction, including each `copy()`, so
    // enriched copies get a new random value.
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    // Falls back in order: for example, a null streamId with streamUrl "u" gives "u". If streamId,
    // streamUrl and name are all null, the result is null.
    override val stableIdentifier: String? get() = streamId ?: streamUrl ?: name
    // Replaces data-class equality, so two instances with the same `id` are equal even when their
    // metadata differs. hashCode uses the same `id` to stay consistent.
    override fun equals(other: Any?): Boolean = other is Channel && other.id == id
    override fun hashCode(): Int = id.hashCode()

    // HomeItemConvertible
    override val homeItemId: String get() = id
    override val homeItemName: String? get() = name
    // Prefers streamIcon and uses image only when streamIcon is null.
    override val homeItemImageURL: String? get() = streamIcon ?: image
    override val homeItemStreamType: String? get() = streamType
    override val homeItemStreamId: String? get() = streamId
    // The numeric playback fields are used here, not the `duration` string.
    override val homeItemPosition: Double? get() = position
    override val homeItemDuration: Double? get() = durationValue
    // Returns this same instance, not a copy.
    override fun toChannel(): Channel = this

    // For each listed field, a non-null detail value replaces the current one, and a null keeps
    // it. For example, detail.plot "A" over plot "B" gives "A", while a null detail.plot keeps
    // "B". name, streamId, streamUrl and streamType are never changed.
    fun enrichedFrom(detail: ContentDetail): Channel {
        return copy(
            backdrop = detail.backdrop ?: backdrop,
            cast = detail.cast ?: cast,
            director = detail.director ?: director,
            duration = detail.duration ?: duration,
            genre = detail.genre ?: genre,
            image = detail.image ?: image,
            logo = detail.logo ?: logo,
            plot = detail.plot ?: plot,
            rating = detail.rating ?: rating,
            releasedate = detail.releasedate ?: releasedate,
            trailer = detail.trailer ?: trailer,
            tmdbId = detail.tmdbId ?: tmdbId,
            externalIds = detail.externalIds ?: externalIds
        )
    }

    // Unlike enrichedFrom, this also overwrites name, which stableIdentifier falls back to when
    // streamId and streamUrl are null. The logo comes from logoURL, and duration and tmdbId are
    // left as they are.
    fun applyTmdb(detail: TMDBDetail): Channel {
        return copy(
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
    }

    companion object {
        /**
         * streamIcon is filled from detail.image so that homeItemImageURL has a value. The
         * category, EPG, archive and playback-position fields stay null.
         */
        fun from(detail: ContentDetail): Channel {
            return Channel(
                name = detail.name,
                streamId = detail.streamId,
                streamType = detail.streamType,
                streamIcon = detail.image,
                streamUrl = detail.streamUrl,
                backdrop = detail.backdrop,
                cast = detail.cast,
                director = detail.director,
                duration = detail.duration,
                genre = detail.genre,
                image = detail.image,
                logo = detail.logo,
                plot = detail.plot,
                rating = detail.rating,
                releasedate = detail.releasedate,
                trailer = detail.trailer,
                tmdbId = detail.tmdbId,
                externalIds = detail.externalIds
            )
        }
    }
}
