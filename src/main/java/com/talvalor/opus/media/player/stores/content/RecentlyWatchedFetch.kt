/*
 * Binds one playlist id to the recently-watched API; invoking suspends and returns that API's
 * response unchanged.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.RecentlyWatchedResponse

class RecentlyWatchedFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): RecentlyWatchedResponse = manager.recentlyWatchedApi.fetchRecentlyWatched(playlistId)
}
