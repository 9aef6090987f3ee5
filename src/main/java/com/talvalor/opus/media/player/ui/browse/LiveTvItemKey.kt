/*
 * Turns an (index, channel) key function into an index-only one by looking up the channel.
 */
package com.talvalor.opus.media.player.ui.browse

import com.talvalor.opus.media.player.models.Channel

class LiveTvItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int,): Any = key(index, items[index])
}
