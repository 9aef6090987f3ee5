/*
 * All four fields default to null, so decoding tolerates JSON lacking any key.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class WhatsNewLocale(
    val title: String? = null,
    val description: String? = null,
    val features: List<String>? = null,
    val rating: String? = null,
)
