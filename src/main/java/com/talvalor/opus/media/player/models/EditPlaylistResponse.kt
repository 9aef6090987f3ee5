/*
 * Serializable result with a required done flag; missing account or playlist fields decode to null
 * through their defaults.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class EditPlaylistResponse(
    val done: Boolean,
    val account: Account? = null,
    val playlist: Playlist? = null,
)
