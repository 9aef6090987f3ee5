/*
 * Serializable pair of optional item lists, raw and lean, each null when absent.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingData(
    val raw: List<ContinueWatchingItem>? = null,
    val lean: List<ContinueWatchingItem>? = null
)
