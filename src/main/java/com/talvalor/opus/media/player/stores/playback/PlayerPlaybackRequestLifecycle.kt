/*
 * Tracks the active and waiting engine playback requests plus the user's pause flag and intent.
 * Callers queue a request, then call beginQueuedRequest to promote it, while clear resets every
 * field.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.playback.PlaybackIntent

internal class PlayerPlaybackRequestLifecycle {
    var currentRequest: EnginePlaybackRequestState? = null
        private set
    var pendingRequest: EnginePlaybackRequestState? = null
        private set

    fun queue(request: EnginePlaybackRequestState): Boolean {
        // Queueing the active request returns false if nothing waits; if something waits, it is
        // overwritten and beginQueuedRequest then drops it.
        if (request == currentRequest && pendingRequest == null) return false
        pendingRequest = request
        return true
    }

    fun beginQueuedRequest(): EnginePlaybackRequestState? {
        val request = pendingRequest ?: return null
        if (request == currentRequest) {
            pendingRequest = null
            return null
        }
        currentRequest = request
        pendingRequest = null
        // Starting a new request resets pause state and intent to PLAY.
        isUserPaused = false
        currentIntent = PlaybackIntent.PLAY
        return request
    }

    fun clear() {
        currentRequest = null
        pendingRequest = null
        isUserPaused = false
        currentIntent = PlaybackIntent.PLAY
    }

    var isUserPaused: Boolean = false

    var currentIntent: PlaybackIntent = PlaybackIntent.PLAY
}
