/*
 * Serializable push body carrying a playlist id, a type string and a list of categories, all
 * required.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PushCategoriesRequest(
    val playlistId: String,
    val type: String,
    val data: List<Category>
)
