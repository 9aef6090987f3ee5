/*
 * Serializable payload with three required strings; the four nullable fields default to null, so
 * callers may leave them out.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class RecentlyWatchedPushRequest(
    val playlistId: String,
    val name: String,
    val streamURL: String,
    val streamImage: String? = null,
    val categoryId: String? = null,
    val epgId: String? = null,
    val streamId: String? = null,
)
