/*
 * On focus, records the channel as the shared selection before telling the view model, so both are
 * updated in that order.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.runtime.MutableState
import com.talvalor.opus.media.player.models.Channel

internal class LiveTvChannelFocus(
    private val channel: Channel,
    private val viewModel: BrowseViewModel,
    private val selected: MutableState<Channel?>,
) : Function0<Unit> {
    override fun invoke() {
        selected.value = channel
        viewModel.onChannelFocused(channel)
    }
}
