/*
 * Holds subtitle search criteria as a serializable data class, with every field optional and null
 * by default.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubtitleSearchRequest(
    val type: String? = null,
    val name: String? = null,
    val releaseDate: String? = null,
    @SerialName("imdb_id") val imdbId: String? = null,
    val filesize: Int? = null,
)
