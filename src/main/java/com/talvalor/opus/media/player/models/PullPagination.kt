/*
 * Serializable paging metadata: current page, limit, channel and page totals, and a more-pages
 * flag.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class PullPagination(
    val page: Int,
    val limit: Int,
    val totalChannels: Int,
    val totalPages: Int,
    val hasMore: Boolean
)
