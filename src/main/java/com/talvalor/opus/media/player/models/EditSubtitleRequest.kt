/*
 * Serializable wrapper that nests one required SubtitleOptions value under the subtitle key.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class EditSubtitleRequest(
    val subtitle: SubtitleOptions
)
