/*
 * Serializable result holding two flags, done and verified; neither has a default.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPlaylistPasswordResponse(
    val done: Boolean,
    val verified: Boolean
)
