/*
 * Serializable result with a done flag and an optional message, left null when the field is
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class GenericResponse(
    val done: Boolean,
    val message: String? = null
)
