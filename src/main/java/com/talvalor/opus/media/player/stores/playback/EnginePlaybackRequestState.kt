/*
 * Carries the inputs for one engine playback request and derives from its content kind the engines
 * to try and whether end of stream should be recovered from, then decides whether the player layer
 * must be rebuilt.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.playback.PlaybackContentKind
import com.talvalor.opus.media.player.services.player.EngineKind
import com.talvalor.opus.media.player.services.player.PlaybackOpeningPolicy
import java.util.UUID

data class EnginePlaybackRequestState(
    val url: String,
    val sessionID: UUID,
    val requestID: UUID,
    val startPosition: Double?,
    val expectedDuration: Double?,
    val timelineOffset: Double,
    val contentKind: PlaybackContentKind,
    val recoveryToken: UUID?,
) {
    val engineKinds: List<EngineKind> get() = PlaybackOpeningPolicy.engineKinds(contentKind)

    val recoversFromEndOfStream: Boolean get() = contentKind == PlaybackContentKind.LIVE

    /**
     * True when a recovery token is set or the session changed; a null previous session always
     * counts as changed, since sessionID is never null.
     */
    fun requiresPlayerLayerRecreation(previousSessionID: UUID?): Boolean =
        recoveryToken != null || previousSessionID != sessionID
}
