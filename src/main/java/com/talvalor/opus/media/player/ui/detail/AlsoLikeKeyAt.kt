/*
 * Maps a list position to a key by taking the channel at that index and applying key.
 */
package com.talvalor.opus.media.player.ui.detail

import com.talvalor.opus.media.player.models.Channel

internal class AlsoLikeKeyAt(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
