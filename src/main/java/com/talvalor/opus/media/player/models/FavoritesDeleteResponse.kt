/*
 * Serializable reply with a required done flag and an optional FavoritesContainer that defaults to
 * null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesDeleteResponse(
    val done: Boolean,
    val favorites: FavoritesContainer? = null
)
