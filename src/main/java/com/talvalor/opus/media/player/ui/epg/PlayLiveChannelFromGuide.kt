/*
 * Forces the live stream type on a copy of the channel and passes it to the player manager,
 * returning failures as a Result instead of throwing.
 */
package com.talvalor.opus.media.player.ui.epg

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.playback.startPlayback

/** Plays [channel] as live TV. */
suspend fun playLiveChannelFromGuide(container: AppContainer, channel: Channel) =
    runCatching {
        container.playerManager.startPlayback(channel.copy(streamType = StreamType.LIVE.rawValue))
    }
