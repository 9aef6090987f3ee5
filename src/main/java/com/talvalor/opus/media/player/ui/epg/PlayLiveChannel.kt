package com.talvalor.opus.media.player.ui.epg

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.StreamType
import com.talvalor.opus.media.player.stores.playback.startPlayback

private suspend fun playLiveChannel(container: AppContainer, channel: Channel) =
    runCatching {
        // Forces the live stream type whatever the channel carries; exceptions come back as a
        // failed Result.
        container.playerManager.startPlayback(channel.copy(streamType = StreamType.LIVE.rawValue))
    }
