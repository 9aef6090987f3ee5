/*
 * Binds one playlist id to the categories request; invoking the object suspends and returns the
 * content API's FetchResponse.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.FetchResponse

class CategoriesFetch internal constructor(private val manager: PlaylistManager, private val playlistId: String) {
    suspend operator fun invoke(): FetchResponse = manager.contentApi.fetchCategories(playlistId)
}
