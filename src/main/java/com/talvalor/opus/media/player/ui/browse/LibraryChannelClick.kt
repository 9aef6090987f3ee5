/*
 * Packs a view model and a channel into a callable object; invoking it forwards the channel to
 * onChannelSelected.
 */
package com.talvalor.opus.media.player.ui.browse

import com.talvalor.opus.media.player.models.Channel

/**
 * A poster click: the view model opens the item's detail (movies and series have no preview on
 * click).
 */
internal class LibraryChannelClick(
    private val viewModel: BrowseViewModel,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = viewModel.onChannelSelected(channel)
}
