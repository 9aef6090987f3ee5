/*
 * Serializable result with a done flag and optional movies, which become null when missing.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PopularResponse(
    val done: Boolean,
    val movies: List<PopularMovie>? =null
)
