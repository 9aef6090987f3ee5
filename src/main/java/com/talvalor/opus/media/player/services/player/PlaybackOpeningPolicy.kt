/*
 * Decides what to try after an open fails: first the same engine with the secondary user agent,
 * then the next engine in the list with the primary agent again. Callers should pass the same
 * engine list to both methods and call markPlaybackStarted once playback begins, after which no
 * retry is offered.
 */
package com.talvalor.opus.media.player.services.player

import com.talvalor.opus.media.player.models.playback.PlaybackContentKind

/**
 * Retries opening with the secondary user agent first, then moves on to the
 * next engine; no fallback once playback has started.
 */
class PlaybackOpeningPolicy {
    private var engineIndex = 0
    private var hasStartedPlayback = false

    var userAgent: String = PRIMARY_USER_AGENT
        private set

    fun markPlaybackStarted() {
        hasStartedPlayback = true
    }

    fun advanceAfterOpeningFailure(engineKinds: List<EngineKind>): Boolean {
        if (hasStartedPlayback) return false
        // With the single VLC engine, the first failure switches the agent and returns true, and
        // the second finds engineIndex + 1 equal to the list size and returns false.
        if (userAgent != SECONDARY_USER_AGENT) {
            userAgent = SECONDARY_USER_AGENT
            return true
        }
        if (engineIndex + 1 >= engineKinds.size) return false
        engineIndex += 1
        userAgent = PRIMARY_USER_AGENT
        return true
    }

    fun engineKind(engineKinds: List<EngineKind>): EngineKind {
        return engineKinds[engineIndex.coerceIn(0, engineKinds.lastIndex)]
    }

    companion object {
        fun engineKinds(@Suppress("UNUSED_PARAMETER") contentKind: PlaybackContentKind): List<EngineKind> {
            return listOf(EngineKind.VLC)
        }

        const val PRIMARY_USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18"
        const val SECONDARY_USER_AGENT = "MEDIAPLAYERAGENT"
    }
}
