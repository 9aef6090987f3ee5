/*
 * Deserializes listings from the epg_listings key; if that key is absent, the list stays null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EPGResponse(
    @SerialName("epg_listings")
    val epgListings: List<EPGListing>? = null
)
