/*
 * Serializable result holding a done flag and a FetchData, which is null when the input omits it.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class FetchResponse(
    val done: Boolean,
    val data: FetchData? = null,
)
