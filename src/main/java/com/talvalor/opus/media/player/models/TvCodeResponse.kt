/*
 * Serializable response with a required done flag; code, expiresIn and message decode as null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class TvCodeResponse(
    val done: Boolean,
    val code: String? = null,
    val expiresIn: Long? = null,
    val message: String? = null,
)
