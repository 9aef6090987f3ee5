/*
 * Serializable bundle of three category lists, each null when missing from input.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FetchData(
    val lives: List<Category>? = null,
    val vod: List<Category>? = null,
    val series: List<Category>? = null
)
