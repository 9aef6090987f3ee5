/*
 * Serializable pair of required strings, playlistId and cwId; decoding fails if either is missing.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingDeleteRequest(
    val playlistId: String,
    val cwId: String
)
