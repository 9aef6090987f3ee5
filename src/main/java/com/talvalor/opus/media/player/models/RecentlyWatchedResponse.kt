/*
 * Serializable response holding a required done flag and optional recentlyWatched data.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * A missing recentlyWatched decodes as null; done has no default.
 */
@Serializable
data class RecentlyWatchedResponse (
    val done: Boolean,
    val recentlyWatched: RecentlyWatchedContainer? = null
)
