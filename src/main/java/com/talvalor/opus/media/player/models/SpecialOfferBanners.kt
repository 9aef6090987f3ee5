/*
 * Deserialized banner strings, each optional and absent by default, one per device class.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SpecialOfferBanners(
    val mobile: String? = null,
    val tablet: String? = null,
    val tv: String? = null
)
