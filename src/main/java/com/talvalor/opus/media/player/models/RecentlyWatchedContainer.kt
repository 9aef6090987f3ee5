/*
 * Serializable holder for an optional playlistId and RecentlyWatchedItem list, both null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class RecentlyWatchedContainer(
    val playlistId: String? = null,
    val rw: List<RecentlyWatchedItem>? = null
)
