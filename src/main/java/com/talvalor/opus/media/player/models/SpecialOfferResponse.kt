/*
 * Reply with a required done flag; the offers map is decoded by SpecialOffersSerializer and is
 * null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SpecialOfferResponse(
    val done: Boolean,
    @Serializable(with = SpecialOffersSerializer::class)
    val offers: Map<String, SpecialOffer>? = null
)
