/*
 * Reply with a done flag; code and suggestions default to null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AISuggestResponse(
    val done: Boolean,
    val code: String? = null,
    val suggestions: AISuggestionList? = null

)
