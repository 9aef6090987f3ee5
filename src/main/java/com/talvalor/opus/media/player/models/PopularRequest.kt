/*
 * Serializable pair of playlistId and lang strings; decoding fails if either is missing.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PopularRequest(
    val playlistId: String,
    val lang: String
)
