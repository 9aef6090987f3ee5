/*
 * Serializable reply pairing a done flag with favorites, null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val done: Boolean,
    val favorites: FavoritesContainer? = null
)
