/*
 * Serializable result with a required done flag; cws defaults to null when missing from decoded
 * input.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingResponse(
    val done: Boolean,
    val cws: ContinueWatchingData? = null,
)
