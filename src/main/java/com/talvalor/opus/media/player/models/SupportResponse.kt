package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * A support ticket counts as accepted only when `done` is true.
 */
@Serializable
data class SupportResponse(
    val done: Boolean = false,
    val message: String? = null,
)
