package com.talvalor.opus.media.player.ui.main

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.stores.playback.startPlayback
import kotlinx.coroutines.CancellationException

internal suspend fun startLivePlayback(container: AppContainer, channel: Channel) {
    // Any other exception from startPlayback is caught and dropped; a cancellation goes on to
    // the caller.
    runCatching { container.playerManager.startPlayback(channel) }.onFailure { error ->
        if (error is CancellationException) throw error
    }
}
