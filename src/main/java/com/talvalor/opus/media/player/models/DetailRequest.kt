/*
 * Serializable request payload with a required name plus optional type, lang and tmdbId.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailRequest(
    val name: String,
    val type:String?=null,
    val lang: String?= null,
    val tmdbId: Int? = null
)
