/*
 * Serializable payload pairing a playlist ID with a password to check.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPlaylistPasswordRequest(
    val playlistId: String,
    val password: String
)
