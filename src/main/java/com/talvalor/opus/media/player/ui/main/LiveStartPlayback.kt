package com.talvalor.opus.media.player.ui.main

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.stores.playback.startPlayback

internal suspend fun startLivePlayback(container: AppContainer, channel: Channel) {
    // Any exception from startPlayback is caught and dropped, so callers never see it.
    runCatching { container.playerManager.startPlayback(channel) }
}
