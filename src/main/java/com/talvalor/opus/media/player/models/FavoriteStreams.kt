/*
 * Favorite items grouped into live, movie and series lists, each nullable and defaulting to null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStreams(
    val live: List<FavoriteItem>? = null,
    val movies: List<FavoriteItem>? = null,
    val series: List<FavoriteItem>? = null,
)
