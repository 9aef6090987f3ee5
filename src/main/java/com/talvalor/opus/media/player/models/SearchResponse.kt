package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * done has no default, so JSON without it fails to decode.
 */
@Serializable
data class SearchResponse(
    val done: Boolean,
    val data: SearchData? = null // Makes the field optional
)

/**
 * Why '= null'?
 * Kotlin is smarter: if you read the JSON {"done": false}, the 'data' field is null without an error.
 */
