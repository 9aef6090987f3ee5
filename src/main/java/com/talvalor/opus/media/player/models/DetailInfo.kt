package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Xtream `info` object of a movie or series. Only the plain text fields are kept; the
 * flexible serializer accepts numbers where feeds send them unquoted.
 */
@Serializable
data class DetailInfo(
    @Serializable(with = FlexibleStringSerializer::class) val plot: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val genre: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val cast: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val director: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val rating: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val releasedate: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val duration: String? = null,
    @SerialName("tmdb_id")
    @Serializable(with = FlexibleStringSerializer::class) val tmdbId: String? = null,
    @SerialName("youtube_trailer")
    @Serializable(with = FlexibleStringSerializer::class) val youtubeTrailer: String? = null,
)
