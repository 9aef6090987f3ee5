/*
 * Holds three required string identifiers that kotlinx.serialization can encode and decode.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDeleteRequest(
    val playlistId: String,
    val favoriteCategory: String,
    val favId: String
)
