/*
 * Player state snapshot that shouldAttemptRecovery reads to choose between the start-timeout,
 * live-stall and hard-recovery checks.
 */
package com.talvalor.opus.media.player.stores.playback

import com.talvalor.opus.media.player.models.playback.PlaybackContentKind

data class PlayerRecoveryObservation(
    val isUserPaused: Boolean,
    val didStartPlayback: Boolean,
    val isPlaying: Boolean,
    val currentPlaybackSeconds: Double,
    val duration: Double,
    val contentKind: PlaybackContentKind,
)
