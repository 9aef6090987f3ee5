/*
 * Serializable limit settings; a missing freeLimitReset field decodes to its null default.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class LimitConfig(
    val freeLimit: Int,
    val freeLimitInterval: Int,
    val freeLimitWarning: Int,
    val freeLimitReset: Boolean? = null
)
