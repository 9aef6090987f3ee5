/*
 * Serializable pair of optional platform strings; either is null when missing.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SpecialOfferPackage(
    val ios: String? = null,
    val android: String? = null
)
