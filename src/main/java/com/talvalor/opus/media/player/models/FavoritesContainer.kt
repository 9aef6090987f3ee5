/*
 * Serializable holder of an optional playlist id and favorite categories, both null when absent
 * from the input.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesContainer(
    val playlistId: String? = null,
    val favorites: List<FavoritesCategory>? = null
)
