/*
 * Serializable push reply holding a done flag, with playlistUpdatedAt defaulting to null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse (
    val done: Boolean,
    val playlistUpdatedAt: String? = null
)
