/*
 * Maps a list position to a content type by taking the channel at that index from items and
 * passing it to contentType.
 */
package com.talvalor.opus.media.player.ui.detail

import com.talvalor.opus.media.player.models.Channel

internal class AlsoLikeContentTypeAt(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
