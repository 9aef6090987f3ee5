/*
 * Serializable live, vod and series counts; any count missing from input decodes as null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeCounts(
    val live: Int? = null,
    val vod: Int? = null,
    val series: Int? = null
)
