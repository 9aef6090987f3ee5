package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `external_ids` object of a TMDB-enriched item. All fields are nullable, so any subset
 * decodes.
 */
@Serializable
data class ExternalIDs(
    @SerialName("imdb_id") val imdbId: String? = null,
    @SerialName("tvdb_id") val tvdbId: Int? = null,
)
