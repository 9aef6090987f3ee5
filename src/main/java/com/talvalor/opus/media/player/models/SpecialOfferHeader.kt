/*
 * Serializable special-offer header with optional gradient text, gradient colors, title and title
 * color, each defaulting to null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpecialOfferHeader(
    @SerialName("gradient_text")
    val gradientText: String? = null,
    @SerialName("gradient_colors")
    val gradientColors: List<String>? = null,
    val title: String? = null,
    @SerialName("title_color")
    val titleColor: String? = null
)
