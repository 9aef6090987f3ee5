/*
 * Binds one playlist id to the continue-watching API; each invocation suspends, sends that id and
 * returns the API's response directly.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.ContinueWatchingResponse

class ContinueWatchingFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): ContinueWatchingResponse =
        manager.continueWatchingApi.fetchContinueWatching(playlistId)
}
