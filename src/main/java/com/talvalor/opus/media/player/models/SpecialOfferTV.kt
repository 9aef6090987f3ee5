/*
 * Serializable pair of optional strings, both null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SpecialOfferTV(
    val background: String? = null,
    val image: String? = null,
)
