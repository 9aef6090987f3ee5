/*
 * Serializable request body naming a favorite's playlist, category, stream type and name, with
 * optional stream details defaulting to null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only streamId is renamed on the wire, to stream_id; every other key keeps its property name.
 */
@Serializable
data class FavoriteAddRequest(
    val playlistId: String,
    val favoriteCategory: String,
    val streamType: String,
    val name: String,
    val categoryId: String? = null,
    val streamURL: String? = null,
    val streamImage: String? = null,
    @SerialName("stream_id") val streamId: String? = null,
    val epgId: String? = null
)
