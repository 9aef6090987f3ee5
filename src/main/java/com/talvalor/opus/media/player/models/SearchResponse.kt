package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * done has no default, so JSON without it fails to decode.
 */
@Serializable
data class SearchResponse(
    val done: Boolean,
    val data: SearchData? = null // Torna o campo opcional
)

/**
 * Por que '= null'?
 * O Kotlin é +inteligente: se você ler o JSON {"done": false}, o campo 'data' será nulo sem dar erro.
 */
