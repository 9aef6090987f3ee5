package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

// Search result data
@Serializable
data class SearchData(
    val lives: List<Channel>? = null,
    val vod: List<Channel>? = null,
    val series: List<Channel>? = null
)
