/*
 * Serializable body carrying a playlistId and an rwId, both required non-null strings.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class RecentlyWatchedDeleteRequest(
    val playlistId: String,
    val rwId: String
)
