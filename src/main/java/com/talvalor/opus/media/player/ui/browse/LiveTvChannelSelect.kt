/*
 * On selection, stores the channel in the shared selected state and then reports the choice to the
 * view model.
 */
package com.talvalor.opus.media.player.ui.browse

import androidx.compose.runtime.MutableState
import com.talvalor.opus.media.player.models.Channel

internal class LiveTvChannelSelect(
    private val channel: Channel,
    private val viewModel: BrowseViewModel,
    private val selected: MutableState<Channel?>,
) : Function0<Unit> {
    override fun invoke() {
        selected.value = channel
        viewModel.onChannelSelected(channel)
    }
}
