/*
 * Serializable result with a done flag and an optional remaining count, left null when the field
 * is absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FreeLimitResponse(
    val done: Boolean,
    val remaining: Int? = null
)
