/*
 * Serializable request body carrying a single idfa string.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class IdfaRequest(
    val idfa: String
)
