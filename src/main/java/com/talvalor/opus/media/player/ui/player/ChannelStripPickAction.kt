package com.talvalor.opus.media.player.ui.player

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType

// Hands the channel on as a live stream and reports user activity.
class ChannelStripPickAction(
    private val onPick: (Channel) -> Unit,
    private val ch: Channel,
    private val onActivity: () -> Unit,
) : Function0<Unit> {
    /**
     * The picked channel always carries the LIVE raw value as its stream type, whatever it had.
     */
    override fun invoke() { onPick(ch.copy(streamType = StreamType.LIVE.rawValue)); onActivity() }
}
