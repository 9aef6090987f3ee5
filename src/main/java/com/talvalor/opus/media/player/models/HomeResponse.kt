/*
 * Serializable home reply whose data and counts default to null when missing from input.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val done: Boolean,
    val data: HomeData? = null,
    val counts: HomeCounts? = null
)
