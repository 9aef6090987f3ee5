/*
 * Launches three coroutines in the receiver scope, each collecting one engine flow and forwarding
 * it to the controller, so they run only as long as that scope does.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.services.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Forwards engine state, track and video size changes to the controller.
internal fun CoroutineScope.observeEngineChanges(
    controller: PlaybackEngineController,
    engine: PlayerEngine,
) {
    launch {
        engine.state.collect { state -> controller.handleEngineState(engine, state) }
    }
    launch {
        engine.tracksChanged.collect {
            // Track changes arriving while no request is current are dropped.
            controller.currentRequest?.let { controller.syncTrackOptions(it, false) }
        }
    }
    launch {
        engine.videoSize.collect {
            // The emitted size itself is unused; it only triggers a metadata sync for the current
            // session.
            controller.currentSessionID?.let { controller.syncVideoMetadata(it) }
        }
    }
}
