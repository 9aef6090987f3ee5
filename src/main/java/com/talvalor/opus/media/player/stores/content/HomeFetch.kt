/*
 * Binds one playlist id to the home request; invoking suspends and returns the content API's
 * response.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.HomeResponse

class HomeFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): HomeResponse = manager.contentApi.fetchHome(playlistId)
}
