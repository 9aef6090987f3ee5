/*
 * Serializable data class carrying two string identifiers, playlistId and cwId, both required when
 * decoding.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingHideRequest(
    val playlistId: String,
    val cwId: String,
)
