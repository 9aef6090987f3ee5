/*
 * Binds one playlist id to the popular request; each invocation reads the device language anew and
 * passes both values to the content API.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.PopularResponse

class PopularFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): PopularResponse {
        val language = manager.device.language
        return manager.contentApi.fetchPopular(playlistId, language)
    }
}
