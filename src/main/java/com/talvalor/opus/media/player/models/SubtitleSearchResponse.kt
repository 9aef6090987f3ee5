/*
 * Holds a subtitle search reply: a required done flag and an optional list of results.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleSearchResponse(
    val done: Boolean,
    val subtitles: List<SubtitleResult>? = null,
)
