/*
 * Holds a playlist ID and query text as a kotlinx-serializable request model.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding JSON without either one fails.
 */
@Serializable
data class SearchRequest(
    val playlistId: String,
    val query: String
)
