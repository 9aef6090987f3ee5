/*
 * Serializable result holding a done flag and a playlist, which is null when the input omits it.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FetchPlaylistResponse(
    val done: Boolean,
    val playlist: Playlist? = null
)
