/*
 * Serializable pair of last event and remaining count; absent fields stay null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FreeLimitOptions(
    val lastEvent: String? = null,
    val remaining: Int? = null
)
