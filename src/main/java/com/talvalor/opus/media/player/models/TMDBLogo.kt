/*
 * Serializable logo record with both fields optional; the JSON key aspect_ratio maps to
 * aspectRatio.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TMDBLogo(
    val url: String? = null,
    @SerialName("aspect_ratio") val aspectRatio: Double? = null
)
