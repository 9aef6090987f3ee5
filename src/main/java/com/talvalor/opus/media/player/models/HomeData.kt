/*
 * Serializable home payload: optional live, VOD and series categories plus latest-channel lists,
 * each null when missing.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeData(
    val lives: Category? = null,
    val vod: Category? = null,
    val series: Category? = null,
    val latestLives: List<Channel>? = null,
    val latestMovies: List<Channel>? = null,
    val latestSeries: List<Channel>? = null
)
