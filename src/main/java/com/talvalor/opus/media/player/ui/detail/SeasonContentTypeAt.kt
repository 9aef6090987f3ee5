/*
 * Maps a list position to a content type by taking the season at that index from items and passing
 * it to contentType.
 */
package com.talvalor.opus.media.player.ui.detail

import com.talvalor.opus.media.player.models.SeasonData

internal class SeasonContentTypeAt(
    private val contentType: (SeasonData) -> Any?,
    private val items: List<SeasonData>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
