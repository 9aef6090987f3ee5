/*
 * Serializable holder of optional movie and series suggestion lists; either decodes as null when
 * absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class AISuggestionList(
    val movies: List<AISuggestion>? = null,
    val series: List<AISuggestion>? = null
)
