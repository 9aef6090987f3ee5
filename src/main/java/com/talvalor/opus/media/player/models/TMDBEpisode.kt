package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * One entry of [TMDBDetail.seasonsDetail]; every key may be missing.
 */
@Serializable
data class TMDBEpisode(
    val name: String? = null,
    val image: String? = null,
    val overview: String? = null,
    val runtime: Int? = null,
    val airDate: String? = null,
)
