/*
 * Serializable model whose message and error strings are both optional, defaulting to null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportErrorResponse(
    val message: String? = null,
    val error: String? = null
)
