/*
 * Serializable pull result: a done flag, plus category data and pagination that default to null
 * when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PullResponse(
    val done: Boolean,
    val data: Category? = null,
    val pagination: PullPagination? = null
)
